package androidx.fragment.app;

/** Stand-in for the fragment library's type that c0_2$h captures. */
public interface n_2 {
}
