package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Unmodifiable sequence of unique, non-empty file extensions.<br>
 * Serialized as a list of 2+ strings and created from a stream or a list of 0 or more strings.
 */
public final class FileExtensions {

  private static final String EXTENSION_PREFIX = ".";
  /**
   * Padding elements added by toJsonList are a bare ".", which fromStream drops when the list is
   * read back.
   */
  private static final String DEFAULT_PREFIX = EXTENSION_PREFIX;
  /**
   * The serialized list always has at least this many elements. For example, [".log"] is written
   * as [".log", "."] and an empty set as [".", "."].
   */
  private static final int MIN_LIST_SIZE = 2;
  /**
   * One shared instance can serve every caller because its set is unmodifiable.
   */
  private static final FileExtensions EMPTY = new FileExtensions(List.of());

  public static FileExtensions empty() {
    return EMPTY;
  }

  private final SequencedSet<String> extensions;

  /**
   * @param extensions non-null file extensions. Each element must start with {@value EXTENSION_PREFIX}.
   * @throws NullPointerException An element of {@code extensions} is null.
   * @throws IllegalArgumentException An element of {@code extensions} does not start with {@value EXTENSION_PREFIX}.
   */
  public FileExtensions(Collection<String> extensions) {
    this(extensions.stream());
  }

  /**
   * @param extensions non-null file extensions. Each element must start with {@value EXTENSION_PREFIX}. Cannot be {@code null}.
   * @throws NullPointerException An element of {@code extensions} is null.
   * @throws IllegalArgumentException An element of {@code extensions} does not start with {@value EXTENSION_PREFIX}.
   */
  public FileExtensions(Stream<String> extensions) {
    // LinkedHashSet keeps first-seen order and drops repeats. peek validates each element during
    // collection, so one null or undotted element aborts construction. These constructors accept a
    // bare "."; only fromStream removes it.
    this.extensions = Collections.unmodifiableSequencedSet(extensions
            .peek(FileExtensions::validateExtension)
            .collect(LinkedHashSet::new, Set::add, Set::addAll));
  }

  private static void validateExtension(String extension) {
    if (!Objects.requireNonNull(extension, "file extension")
            .startsWith(EXTENSION_PREFIX)) {
      throw new IllegalArgumentException("File extension must begin with '%s'".formatted(EXTENSION_PREFIX));
    }
  }

  /**
   * Unmodifiable sequence of unique, non-empty file extensions. Each element starts with {@value EXTENSION_PREFIX}.
   */
  @JsonIgnore
  public SequencedSet<String> getExtensions() {
    return extensions;
  }

  /**
   * List of 2+ strings where each is a unique, non-empty file extension.
   * Missing elements are filled with a default value.
   */
  @JsonValue
  public List<String> toJsonList() {
    // Sized for the padded length, so the adds below never grow the list.
    var list = new ArrayList<String>(Math.max(extensions.size(), MIN_LIST_SIZE));
    list.addAll(extensions);
    while (list.size() < MIN_LIST_SIZE) {
      list.add(DEFAULT_PREFIX);
    }

    return list;
  }

  /**
   * @see #fromStream(Stream)
   */
  @JsonCreator
  public static FileExtensions fromList(List<String> extensions) {
    // A JSON null or missing list becomes an empty set.
    return fromStream(extensions != null ? extensions.stream() : Stream.empty());
  }

  /**
   * Filters out nulls, removes leading whitespace, normalizes each element to start with
   * {@value EXTENSION_PREFIX} and drops elements that are just a dot.
   *
   * @see #FileExtensions(Collection)
   */
  private static FileExtensions fromStream(Stream<String> extensions) {
    // Normalizing before the filter collapses spelling variants. "txt" and ".txt" both become
    // ".txt" and keep one slot. Only leading whitespace is stripped, so " txt" becomes ".txt".
    return new FileExtensions(extensions
            .filter(Objects::nonNull)
            .map(String::stripLeading)
            .map(FileExtensions::withDotPrefix) /* starts with '.' */
            .filter(Predicate.not(Predicate.isEqual(EXTENSION_PREFIX))));
  }

  /**
   * Losslessly turn the given file extension to start with {@value EXTENSION_PREFIX} if yet to.
   */
  private static String withDotPrefix(String extension) {
    return extension.startsWith(EXTENSION_PREFIX) ? extension : EXTENSION_PREFIX + extension;
  }
}
