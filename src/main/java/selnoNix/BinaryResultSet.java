/*
 * Wraps any ResultSet in a dynamic proxy that adds getImageStream, and passes each other call to
 * the wrapped set by reflection.
 */
package selnoNix;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A ResultSet whose binary columns are read as image streams. */
public interface BinaryResultSet extends ResultSet {
   InputStream getImageStream(int column) throws SQLException;

   static BinaryResultSet wrap(final ResultSet rs) {
      return (BinaryResultSet) Proxy.newProxyInstance(BinaryResultSet.class.getClassLoader(),
            new Class[] { BinaryResultSet.class }, new java.lang.reflect.InvocationHandler() {
               public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                  try {
                     // getImageStream(col) becomes rs.getBinaryStream(col); every other method,
                     // including those of Object, runs on rs with the same arguments.
                     return m.getName().equals("getImageStream") ? rs.getBinaryStream((Integer) args[0]) : m.invoke(rs, args);
                  } catch (InvocationTargetException e) {
                     // Rethrows the wrapped set's own exception, such as an SQLException, instead
                     // of the reflection wrapper.
                     throw e.getCause();
                  }
               }
            });
   }
}
