/*
 * A FilenameFilter that accepts a name only when the whole regex matches it. The pattern is
 * compiled once, and one Matcher is reused through reset, so an instance must not be shared
 * between threads.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RegexFilter implements FilenameFilter {

  private Matcher matcher;

  /**
   * A null regex is rejected here only when assertions are on, and Pattern.compile throws
   * PatternSyntaxException for invalid syntax.
   */
  RegexFilter(String regex) {
    if (!assertionsDisabled && regex == null) {
      throw new AssertionError();
    }
    matcher = Pattern.compile(regex).matcher("");
  }

  @Override
  public boolean accept(File dir, String name) {
    if (!assertionsDisabled && dir == null) {
      throw new AssertionError();
    }
    if (!assertionsDisabled && name == null) {
      throw new AssertionError();
    }
    matcher.reset(name);
    return matcher.matches();
  }

  /**
   * Uses the assertion status of FileUtilities rather than of this class.
   */
  static final boolean assertionsDisabled = !FileUtilities.class.desiredAssertionStatus();

}
