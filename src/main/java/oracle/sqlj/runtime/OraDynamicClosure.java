package oracle.sqlj.runtime;

/**
 * Looks up methods that a driver may or may not offer.
 */
public class OraDynamicClosure
{
  /**
   * @return the public method, or null where the class has none
   */
  public static java.lang.reflect.Method getMethodInstance(Class c, String name, Class[] params)
  {
    try
    {
      return c.getMethod(name, params);
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
  }
}
