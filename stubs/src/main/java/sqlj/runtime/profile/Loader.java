// Stand-in for Oracle Database's server-side SQLJ runtime: loads a profile's resources.
package sqlj.runtime.profile;

import java.io.InputStream;

public class Loader {

    private final ClassLoader classLoader;

    public Loader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public InputStream getResourceAsStream(String name) {
        return classLoader.getResourceAsStream(name);
    }
}
