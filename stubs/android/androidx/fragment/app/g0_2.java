package androidx.fragment.app;

/** Stand-in for the fragment library's callback type that c0_2$h implements. */
public interface g0_2 {
    void d();
}
