package j.a.a.a.p0.c.h1;

// Arity-1 function: looks up f through its argument and maps the result with n(), or null if nothing was found.
public final class e extends j.z.c.l_2 implements j.z.b.l_2 {

    public final f f;

    public e(f owner) {
        // Declares arity 1, one argument.
        super(1);
        this.f = owner;
    }

    @Override
    public Object invoke(Object argument) {
        // An argument of any other type throws ClassCastException here.
        j.a.a.a.p0.c.h found = ((j.a.a.a.p0.m.h1.e) argument).e(f);
        return found == null ? null : found.n();
    }
}
