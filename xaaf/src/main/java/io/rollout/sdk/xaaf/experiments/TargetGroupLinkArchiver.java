/*
 * Remembers target group tokens this device was linked to, storing them as one set under a single
 * archive key. Each add reads the stored set, adds the token and writes the whole set back.
 * Because both public methods are synchronized, two adds through this object cannot lose each
 * other's token.
 */
package io.rollout.sdk.xaaf.experiments;

import io.rollout.sdk.xaaf.io.IArchive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The target groups this device was paired with, kept in an archive across launches.
 */
public class TargetGroupLinkArchiver implements IArchive.ObjectMapper<Set<String>> {
    private static final String KEY = "target_group_links";

    private final IArchive archive;

    public TargetGroupLinkArchiver(IArchive archive) {
        this.archive = archive;
    }

    public synchronized void addTargetGroupLink(String token) {
        Set<String> links = getLinks();
        links.add(token);
        archive.archiveObject(links, this, KEY);
    }

    public synchronized boolean hasTargetGroupLink(String token) {
        return getLinks().contains(token);
    }

    private Set<String> getLinks() {
        Set<String> links = archive.unarchiveObject(this, KEY);
        // A missing entry reads as an empty set, so the first add creates the entry.
        return links != null ? links : new HashSet<>();
    }

    @Override
    public Map<String, Object> toMap(Set<String> links) {
        Map<String, Object> map = new HashMap<>();
        for (String link : links) {
            map.put(link, Boolean.TRUE);
        }
        return map;
    }

    @Override
    public Set<String> fromMap(Map<String, Object> map) {
        return new HashSet<>(map.keySet());
    }
}
