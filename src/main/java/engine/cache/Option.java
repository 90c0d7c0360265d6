/*
 * A named, typed setting for a load, identified by its string key alone, with an optional default
 * value and an Updater that writes the key bytes and a value into a disk-cache digest. Options
 * stores the value set for each Option and calls update for each one when it builds the cache key.
 * Options made by memory or withDefault use an updater that does nothing, so they never change the
 * digest.
 */
package engine.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

public final class Option<T> {

   private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
      @Override
      public void updateDigest(
              @NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest) {
         // do nothing
      }
   };

   private final T value;
   private final Updater<T> updater;
   private final String key;
   /**
    * Computed lazily from the key using Glide's key charset. It is volatile so other threads see
    * the array, and a race only encodes the same bytes twice.
    */
   private volatile byte[] keyBytes;

   private Option(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
      this.key = Preconditions.checkNotEmpty(key);
      this.value = value;
      this.updater = Preconditions.checkNotNull(updater);
   }

   @NonNull
   public static <T> Option<T> of(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
      return new Option<>(key, value, updater);
   }

   @SuppressWarnings("unchecked")
   @NonNull
   private static <T> Updater<T> emptyUpdater() {
      return (Updater<T>) EMPTY_UPDATER;
   }

   @NonNull
   private byte[] getKeyBytes() {
      if (keyBytes == null) {
         keyBytes = key.getBytes(Key.CHARSET);
      }
      return keyBytes;
   }

   @NonNull
   public static <T> Option<T> memory(@NonNull String key) {
      return new Option<>(key, /*value=*/ null, Option.<T>emptyUpdater());
   }

   @NonNull
   public static <T> Option<T>  withDefault(@NonNull String key, @NonNull T value) {
      return new Option<>(key, value, Option.<T>emptyUpdater());
   }

   @Nullable
   public T getValue() {
      return value;
   }

   /**
    * Equality and hashCode use only the key, so options with the same key but different defaults
    * or updaters count as one entry in an Options map.
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof Option) {
         Option<?> other = (Option<?>) o;
         return key.equals(other.key);
      }
      return false;
   }

   public void update(@NonNull T value, @NonNull MessageDigest messageDigest) {
      updater.updateDigest(getKeyBytes(), value, messageDigest);
   }

   @Override
   public int hashCode() {
      return key.hashCode();
   }

   @Override
   public String toString() {
      return "Option{" + "key='" + key + '\'' + '}';
   }

   /**
    * Updates a digest with an option's key bytes and value.
    */
   public interface Updater<T> {
      void updateDigest(
              @NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);

   }

}
