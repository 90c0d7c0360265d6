/*
 * An IOException for a failed HTTP request that records its status code; every constructor chains
 * down to the four-argument one.
 */
package engine.cache;

import androidx.annotation.Nullable;

import java.io.IOException;

public final class HttpException extends IOException {
   private final int statusCode;

   public HttpException(final int statusCode) {
      this("Http request failed with status code: " + statusCode, statusCode);
   }

   public HttpException(String message) {
      // -1 marks that no status code is known.
      this(message, -1 /*statusCode*/);
   }

   public HttpException(String message, int statusCode) {
      this(message, statusCode, null /*cause*/);
   }

   public HttpException(String message, int statusCode, @Nullable Throwable cause) {
      super(message, cause);
      this.statusCode = statusCode;
   }

}
