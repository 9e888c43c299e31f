package androidx.fragment.app;

public final class c0_2$h implements g0_2 {
   public final n_2 val$c;

   /**
    * A null cb is accepted here; d() then throws NullPointerException.
    */
   public c0_2$h(n_2 cb) {
      this.val$c = cb;
   }

   @Override
   public final void d() {
      // Only checks that the captured value is not null
      this.val$c.getClass();
   }
}
