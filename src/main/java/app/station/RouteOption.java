/*
 * Lists the route options and converts a set of them to and from a byte array with one slot per
 * constant, indexed by ordinal, so the order of the constants fixes the encoding.
 */
package app.station;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public enum RouteOption {
   TOLL, 
   MOTORWAY, 
   FERRY;;
   @org.jetbrains.annotations.NotNull()
   public static final app.station.RouteOption.RouteOptionCompanion Companion = new RouteOptionCompanion();

public static final class RouteOptionCompanion {
   
   private RouteOptionCompanion() {
      super();
   }
   
   /** Builds one byte per option, set to 1 at the ordinal of each given option. */
   public final byte[] encodeMask(@org.jetbrains.annotations.Nullable()
   java.lang.Iterable<? extends app.station.RouteOption> options) {
      byte[] mask = new byte[RouteOption.values().length];
      if (options != null) {
         Iterator<? extends RouteOption> iterator = options.iterator();
         while (iterator.hasNext()) {
            // Duplicates just set the same slot again, and a null element would throw on
            // ordinal(). Example: TOLL and FERRY give {1, 0, 1}.
            mask[iterator.next().ordinal()] = 1;
         }
      }
      return mask;
   }
   
   /** Returns the options whose byte in the mask is 1. */
   public final java.util.Set<app.station.RouteOption> decodeMask(@org.jetbrains.annotations.Nullable()
   byte[] mask) {
      RouteOption[] options = RouteOption.values();
      Set<RouteOption> result = new HashSet<>();
      if (mask != null) {
         int index = 0;
         for (byte b : mask) {
            // Only a byte equal to 1 selects its option; 0 or any other value is skipped, and a
            // null mask gives an empty set.
            if (b == 1) {
               result.add(options[index]);
            }
            index++;
         }
      }
      return result;
   }
}
}
