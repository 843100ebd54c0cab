/*
 * Creates service implementations by class, either from a registry filled through register or,
 * until register is first called, by reflectively loading the class named after the target plus
 * "Impl".
 */
package services;

import java.util.HashMap;

import io.Log;

public class ImplLoader
{
    private static boolean logErrors = true;

    /**
     * Creates the registered implementation of target or, when nothing was
     * registered, an instance of the class named target's name plus "Impl".
     */
    public static <T extends Supportable> T create(Class<T> target)
    {
        T result = null;
        try
        {
            // Once any class has been registered, the name-based fallback is no longer used, and
            // an unregistered target returns null.
            if(implRegistry != null)
            {
                Class ref = implRegistry.get(target);
                if (ref == null)
                {
                    return null;
                }

                result = (T) ref.newInstance();
            }
            else
            {
                // For example, the target services.Foo loads services.FooImpl, which needs an
                // accessible no-argument constructor.
                String name = target.getName() + "Impl";
                Class ref = Class.forName(name);
                result = (T) ref.newInstance();
            }
        }
        catch (Throwable e)
        {
            result = null;
            if (logErrors)
            {
                Log.error(e);
            }
        }

        return result;
    }

    static private HashMap<Class,Class> implRegistry = null;

    public static void register(Class target, Class impl)
    {
        if(implRegistry == null)
            implRegistry = new HashMap<Class,Class>();

        implRegistry.put(target, impl);
    }
}
