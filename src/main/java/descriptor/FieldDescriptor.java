/*
 * Describes a named field together with annotations stored by annotation type, so
 * getAnnotation(Foo.class) returns the Foo instance that was added. A descriptor comes either from
 * of(name), which has no annotations, or from a Builder that collects annotations and copies them
 * into an unmodifiable map on build. Two descriptors are equal when both their names and their
 * annotation maps match.
 */
package descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
  private final String name;
  private final Map<Class<?>, Object> properties;

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns null when no annotation of that type was added, including for every descriptor made
   * with of().
   */
  public <T extends Annotation> T getAnnotation(Class<T> type) {
    return (T) properties.get(type);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor other = (FieldDescriptor) object;
    // The name must be non-null here and in hashCode. Example: "id" with no annotations hashes to
    // 3355 * 31 + 0 = 104005.
    return name.equals(other.name) && properties.equals(other.properties);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + properties.hashCode();
  }

  @Override
  public String toString() {
    return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + '}';
  }

  public static final class Builder {
    private final String name;
    /**
     * Stays null until the first addAnnotation, so a builder with no annotations builds with the
     * shared empty map.
     */
    private Map<Class<?>, Object> properties = null;

    Builder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      if (properties == null) {
        return new FieldDescriptor(name, Collections.emptyMap());
      }
      // Copies the map, so calling addAnnotation after build leaves descriptors that were already
      // built unchanged.
      return new FieldDescriptor(name, Collections.unmodifiableMap(new HashMap<>(properties)));
    }

    public <T extends Annotation> Builder addAnnotation(T annotation) {
      if (properties == null) {
        properties = new HashMap<>();
      }
      // Keyed by annotationType(), so adding a second annotation of the same type replaces the
      // first.
      properties.put(annotation.annotationType(), annotation);
      return this;
    }
  }
}
