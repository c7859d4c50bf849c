/*
 * Keeps custom properties in a concurrent map keyed by name, and runs every subscribed Runnable
 * after each addition that stores a property. Clearing runs none. Subscribers get no argument, so
 * they must read the repository to learn what changed.
 */
package io.rollout.sdk.xaaf.properties;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Custom properties by name. Every addition is told to the subscribers.
 */
public class CustomPropertiesRepository {
    private final Map<String, CustomProperty> properties = new ConcurrentHashMap<>();
    private final List<Runnable> propertyAddedSubscribers = new CopyOnWriteArrayList<>();

    /**
     * Adds the property, replacing one of the same name.
     */
    public void addCustomProperty(CustomProperty property) {
        properties.put(property.getName(), property);
        propertyAdded();
    }

    public void addCustomPropertyIfNotExists(CustomProperty property) {
        // putIfAbsent returns null only when nothing was stored under the name, so subscribers run
        // only when this property was actually stored.
        if (properties.putIfAbsent(property.getName(), property) == null) {
            propertyAdded();
        }
    }

    public CustomProperty getCustomPropertyByName(String name) {
        // A null name answers null here, because ConcurrentHashMap rejects null keys.
        return name == null ? null : properties.get(name);
    }

    public Map<String, CustomProperty> getAllProperties() {
        return properties;
    }

    public void subscribeToPropertyAdded(Runnable subscriber) {
        propertyAddedSubscribers.add(subscriber);
    }

    public void clear() {
        properties.clear();
    }

    private void propertyAdded() {
        for (Runnable subscriber : propertyAddedSubscribers) {
            subscriber.run();
        }
    }
}
