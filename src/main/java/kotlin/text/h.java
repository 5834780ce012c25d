/*
 * Adds three inline-only helpers that build a Regex from a pattern string, either on its own, with
 * a set of RegexOption values, or with one option.
 */
package kotlin.text;

import java.util.Set;

import kotlin.internal.InlineOnly;

import org.jetbrains.annotations.NotNull;

class h extends g {
   @InlineOnly
   private static final Regex e(@NotNull String pattern) {
      return new Regex(pattern);
   }

   @InlineOnly
   private static final Regex f(@NotNull String pattern, Set<? extends RegexOption> options) {
      return new Regex(pattern, options);
   }

   @InlineOnly
   private static final Regex g(@NotNull String pattern, RegexOption option) {
      return new Regex(pattern, option);
   }

   public h() {}
}
