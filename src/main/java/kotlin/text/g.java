/*
 * Adds an inline-only helper that wraps a compiled java.util.regex.Pattern in a Regex.
 */
package kotlin.text;

import java.util.regex.Pattern;

import kotlin.internal.InlineOnly;

import org.jetbrains.annotations.NotNull;

class g extends f {
   @InlineOnly
   private static final Regex d(@NotNull Pattern $receiver) {
      return new Regex($receiver);
   }

   public g() {}
}
