package compat.proxy;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Utility for delegating calls through dynamic proxies.
 */
public class ProxyCompat {

   /**
    * Creates a dynamic proxy of the given interface that forwards its calls to the handler.
    */
   @Nullable
   public static <T> T newProxy(@NonNull Class<T> delegate,
                                @Nullable InvocationHandler handler) {
      // A null handler gives a null proxy instead of an exception, so callers must check the
      // result.
      if (handler == null) {
         return null;
      }

      // delegate must be an interface visible from this class's loader, or Proxy throws
      // IllegalArgumentException.
      return delegate.cast(Proxy.newProxyInstance(
              ProxyCompat.class.getClassLoader(),
              new Class<?>[] { delegate },
              handler
      ));
   }

   /**
    * Also matches the ":dev" variant of the entry on debug builds.
    */
   public static boolean containsWithDevSuffix(Collection<String> haystack, String needle) {
      // Only eng and userdebug builds also accept the entry with ":dev" appended, so "foo" matches
      // "foo:dev" there.
      return haystack.contains(needle) || (isDebugBuild() && haystack.contains(needle + ":dev"));
   }

   /**
    * Returns null for a null target. Otherwise each call is forwarded to the target by reflection.
    */
   @Nullable
   @RequiresApi(Build.VERSION_CODES.KITKAT)
   public static InvocationHandler toInvocationHandler(@Nullable Object target) {
      return (target == null) ? null : new ObjectInvocationHandler(target);
   }

   /**
    * Converts the {@link Method} to a version defined against the provided {@link ClassLoader}.
    */
   public static Method resolveMethod(Method method, ClassLoader loader)
           throws ClassNotFoundException, NoSuchMethodException {
      // Passing true runs the class's static initializers in the given loader.
      Class<?> clazz = Class.forName(method.getDeclaringClass().getName(), true, loader);
      Class<?>[] types = method.getParameterTypes();
      // getDeclaredMethod finds only methods declared on that exact class, not inherited ones. Any
      // other method throws NoSuchMethodException.
      return clazz.getDeclaredMethod(method.getName(), types);
   }

   @Nullable
   @RequiresApi(Build.VERSION_CODES.KITKAT)
   public static Object unwrapTarget(@Nullable InvocationHandler handler) {
      // Only handlers made by toInvocationHandler may be passed. Any other kind throws
      // ClassCastException.
      return (handler == null) ? null :  ((ObjectInvocationHandler) handler).getTarget();
   }

   @RequiresApi(Build.VERSION_CODES.KITKAT)
   private static class ObjectInvocationHandler implements InvocationHandler {

      /**
       * The target of this proxy.
       */
      private final Object target;

      /**
       * Creates a new handler that forwards calls to the given target.
       */
      public ObjectInvocationHandler(@NonNull Object target) {
         this.target = target;
      }

      @NonNull
      public Object getTarget() {
         return this.target;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {

         // The method is resolved against the target's own loader on every call, so an interface
         // loaded elsewhere reaches the same-named method on the target.
         ClassLoader loader = target.getClass().getClassLoader();

         try {
            Method resolvedMethod = resolveMethod(method, loader);
            return resolvedMethod.invoke(target, arguments);
         } catch (InvocationTargetException e) {
            // Rethrows the target's own exception, so callers see it as if they had called the
            // target directly.
            throw e.getTargetException();
         } catch (ReflectiveOperationException e) {
            // Lookup and access failures become unchecked, because the proxied method need not
            // declare them.
            throw new RuntimeException("Reflection failed for method " + method, e);
         }
      }

   }

   private static boolean isDebugBuild() {
      return ("eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE));
   }

}
