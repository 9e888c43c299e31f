package androidx.fragment.app;

import java.util.Objects;

public final class c0_2$h implements g0_2 {
   public final n_2 callback;

   /**
    * A null callback is accepted here; d() then throws NullPointerException.
    */
   public c0_2$h(n_2 callback) {
      this.callback = callback;
   }

   @Override
   public final void d() {
      // Only checks that the captured value is not null
      Objects.requireNonNull(this.callback);
   }
}
