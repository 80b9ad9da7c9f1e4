package j.a.a.a.p0.c.h1;

// Arity-1 function: looks up f through its argument and maps the result with getDefaultType(), or null if nothing was found.
public final class e extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {

    public final kotlin.reflect.jvm.internal.impl.descriptors.impl.AbstractTypeAliasDescriptor f;

    public e(kotlin.reflect.jvm.internal.impl.descriptors.impl.AbstractTypeAliasDescriptor owner) {
        // Declares arity 1, one argument.
        super(1);
        this.f = owner;
    }

    @Override
    public Object invoke(Object argument) {
        // An argument of any other type throws ClassCastException here.
        kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor found = ((kotlin.reflect.jvm.internal.impl.types.checker.KotlinTypeRefiner) argument).refineDescriptor(f);
        return found == null ? null : found.getDefaultType();
    }
}
