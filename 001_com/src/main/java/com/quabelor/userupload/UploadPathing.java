/*
 * Turns relative paths into full upload and saved paths, and full paths back into optional
 * relative ones.
 */
package com.quabelor.userupload;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.Optional;

public interface UploadPathing {

  @NotNull
  Path getUploadPath(@NotNull Path relativePath);

  @NotNull
  Path getSavedPath(@NotNull Path path);

  @NotNull
  Optional<Path> getRelativePath(@NotNull Path aPath);
}
