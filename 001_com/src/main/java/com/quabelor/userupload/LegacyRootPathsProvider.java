/*
 * Supplies a list of root paths, annotated as never null.
 */
package com.quabelor.userupload;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.List;

public interface LegacyRootPathsProvider {

  @NotNull
  List<Path> getRoots();
}
