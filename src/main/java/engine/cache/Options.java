/*
 * Holds the option values chosen for one load and acts as a cache key. Equality and hashing come
 * from the map of values, and updateDiskCacheKey passes each stored value through its option's
 * updater, in map order.
 */
package engine.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {
   private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

   @SuppressWarnings("unchecked")
   private static <T> void applyToDigest(
           @NonNull Option<T> option, @NonNull Object value, @NonNull MessageDigest digest) {
      option.update((T) value, digest);
   }

   @Override
   public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
      for (int i = 0; i < values.size(); i++) {
         applyToDigest(values.keyAt(i), values.valueAt(i), messageDigest);
      }
   }

   @SuppressWarnings("unchecked")
   @Nullable
   public <T> T get(@NonNull Option<T> option) {
      // An option that was never set returns its default value, which is null for options made by
      // memory.
      return values.containsKey(option) ? (T) values.get(option) : option.getValue();
   }

   public void putAll(@NonNull Options other) {
      // Copies every entry from other, overwriting the values of options already present.
      values.putAll((SimpleArrayMap<Option<?>, Object>) other.values);
   }

   @NonNull
   public <T> Options set(@NonNull Option<T> option, @NonNull T value) {
      // Returns this so that calls can be chained.
      values.put(option, value);
      return this;
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof Options) {
         Options other = (Options) o;
         return values.equals(other.values);
      }
      return false;
   }

   @Override
   public int hashCode() {
      return values.hashCode();
   }

   @Override
   public String toString() {
      return "Options{" + "values=" + values + '}';
   }

}
