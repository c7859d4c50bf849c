/*
 * Registers the flags and remote variables declared on a container object by reading its fields
 * through reflection. handleContainer first reserves the namespace, then walks the fields declared
 * on the container's own class. Fields typed as variants go to the feature flag repository, remote
 * configuration fields go to the remote configuration repository, and enum variants are unwrapped
 * to their raw variant and added as flags. Each entry is named "namespace.field", or just the
 * field name when the namespace is empty. clearAllContainers empties both repositories and the
 * namespace set, so the same namespaces can then be registered again.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.flags.BaseEnumVariant;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.logging.Logging;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.sdk.xaaf.remoteconfiguration.RemoteConfigurationRepository;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class Register {
  private FeatureFlagsRepository featureFlagsRepository;
  private RemoteConfigurationRepository remoteConfigurationRepository;

  /**
   * Namespaces already handled; a namespace can be registered once until clearAllContainers runs.
   * Reads and writes happen only while holding this set's own monitor.
   */
  private Set<String> registeredNamespaces;

  public Register(FeatureFlagsRepository featureFlagsRepository,
                  RemoteConfigurationRepository remoteVariablesRepository) {
    this.featureFlagsRepository = featureFlagsRepository;
    this.remoteConfigurationRepository = remoteVariablesRepository;
    registeredNamespaces = new HashSet<>();
  }

  public void clearAllContainers() {
    synchronized (registeredNamespaces) {
      registeredNamespaces.clear();
    }
    featureFlagsRepository.clearAll();
    remoteConfigurationRepository.clearAll();
  }

  /**
   * Lifts access checks so private fields can be read, then restores the field's previous
   * accessibility flag.
   */
  private static Object readFieldValue(Field field, RoxContainer container)
      throws IllegalAccessException {
    boolean wasAccessible = field.isAccessible();
    if (!wasAccessible) field.setAccessible(true);
    Object fieldValue = field.get(container);
    if (!wasAccessible) field.setAccessible(false);
    return fieldValue;
  }

  public void handleContainer(String namespace, RoxContainer configuration) {
    // getDeclaredFields returns only fields declared on the container's own class, so fields
    // inherited from a superclass are not registered.
    Field[] fields = configuration.getClass().getDeclaredFields();

    if (namespace == null) {
      throw new IllegalArgumentException("A namespace cannot be null.");
    }

    // The check and the add run under one lock, so two threads cannot both register the same
    // namespace. The namespace stays reserved even if scanning later fails.
    synchronized (registeredNamespaces) {
      if (registeredNamespaces.contains(namespace)) {
        throw new IllegalArgumentException(String.format("A container with the given namesapce ('%s') has already been registered.", namespace));
      }
      registeredNamespaces.add(namespace);
    }

    // Any exception while scanning is logged and stops the loop; entries added before the failure
    // stay in the repositories.
    try {
      for (Field field : fields) {
        String fieldName = field.getName();

        if (BaseVariant.class.isAssignableFrom(field.getType())) {
          String flagName = fieldName;
          if (!namespace.equalsIgnoreCase("")) { // If namespace is empty, skip.
            // For example, namespace "app" and field "darkMode" give "app.darkMode"; an empty
            // namespace gives "darkMode".
            flagName = String.format("%s.%s", namespace, fieldName);
          }
          BaseVariant variant = (BaseVariant) readFieldValue(field, configuration);
          featureFlagsRepository.addFeatureFlag(variant, flagName);
        }

        if (RemoteConfigurationBase.class.isAssignableFrom(field.getType())) {
          String flagName = fieldName;
          if (!namespace.equalsIgnoreCase("")) { // If namespace is empty, skip.
            flagName = String.format("%s.%s", namespace, fieldName);
          }
          RemoteConfigurationBase remoteVariable = (RemoteConfigurationBase) readFieldValue(field, configuration);
          remoteConfigurationRepository.addRemoteVariable(remoteVariable, flagName);
        }

        if (BaseEnumVariant.class.isAssignableFrom(field.getType())) {
          String flagName = fieldName;
          if (!namespace.equalsIgnoreCase("")) { // If namespace is empty, skip.
            flagName = String.format("%s.%s", namespace, fieldName);
          }
          BaseEnumVariant enumVariant = (BaseEnumVariant) readFieldValue(field, configuration);
          // The enum wrapper itself is not stored; only its raw variant is added, under the same
          // naming rule.
          BaseVariant variant = enumVariant.getRawVariant();
          featureFlagsRepository.addFeatureFlag(variant, flagName);
        }
      }
    } catch (Exception e) {
      Logging.getLogger().error("Failed to handle Container: ", e);
    }
  }
}
