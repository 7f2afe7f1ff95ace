package com.quabelor.userupload;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@Immutable
@ThreadSafe
final class FixedRootUploadPathing implements UploadPathing {

  private final Path root;

  FixedRootUploadPathing(@NotNull Path root) {
    // Normalized so that startsWith compares against the same form as the normalized upload paths.
    this.root = root.normalize();
  }

  /**
   * @param relativePath relative path as requested by user
   * @return a full path to the uploadPath for user
   * @throws IllegalArgumentException if the path attempts to escape the root path
   */
  @NotNull
  public Path getUploadPath(Path relativePath) {

    Path uploadPath = this.root.resolve(forceBecomeRelative(relativePath)).normalize();
    // startsWith compares whole name elements. With root /up/c1, ../c2/x resolves to /up/c2/x and
    // is rejected, and /up/c10 never matches.
    if (!uploadPath.startsWith(this.root)) {
      throw new IllegalArgumentException(relativePath + " attempts to jump out of root path");
    }

    return uploadPath;
  }

  @NotNull
  public Path getSavedPath(Path relativePath) {
    return getUploadPath(relativePath);
  }

  @NotNull
  @Override
  public Optional<Path> getRelativePath(Path aPath) {
    Path normalizedPath = aPath.normalize();
    if (!normalizedPath.startsWith(this.root)) {
      return Optional.empty();
    }

    // Strips the root's names, e.g. root /up/c1 and /up/c1/a/b give a/b.
    return Optional.of(this.root.relativize(normalizedPath));
  }


  private Path forceBecomeRelative(Path aPath) {
    // Since the resolve() would return the aPath if it's absolute, we must make sure the path is relative
    if (aPath.getNameCount() <= 0) {
      // A bare / has no name elements; . keeps the result at the root.
      return Paths.get(".");
    }

    // /a/b becomes a/b: same name elements, no root component.
    return aPath.subpath(0, aPath.getNameCount());
  }
}
