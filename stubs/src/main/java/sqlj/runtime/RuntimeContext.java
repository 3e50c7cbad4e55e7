// Stand-in for Oracle Database's server-side SQLJ runtime: only what com.dorbelor calls.
package sqlj.runtime;

import sqlj.runtime.profile.Loader;

public class RuntimeContext {

    private static final RuntimeContext RUNTIME = new RuntimeContext();

    public static RuntimeContext getRuntime() {
        return RUNTIME;
    }

    public Loader getLoaderForClass(Class<?> c) {
        return new Loader(c.getClassLoader());
    }
}
