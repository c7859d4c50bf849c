/*
 * Persists each key's map as a Java-serialized HashMap in its own file under the archive folder,
 * and uses the caller's ObjectMapper to convert to and from that map. Both methods are
 * synchronized on the instance, so reads and writes through one archive never interleave. Failures
 * are logged and turn into a null read or a skipped write rather than an exception.
 */
package io.rollout.sdk.xaaf.io;

import io.rollout.sdk.xaaf.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each key's map as one serialized file in the folder {writableCachePath}/{archiveName}.
 */
public class ObjectsArchive implements IArchive {
    private final File folder;

    public ObjectsArchive(String archiveName, String writableCachePath) {
        // Only a path is built here; the folder is created on the first write.
        this.folder = new File(writableCachePath, archiveName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T unarchiveObject(ObjectMapper<T> mapper, String key) {
        File file = new File(folder, key);
        // A missing file means nothing was stored under the key, which is answered with null as
        // IArchive specifies.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return mapper.fromMap((Map<String, Object>) in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Logging.getLogger().error("Failed to read archive " + file, e);
            return null;
        }
    }

    @Override
    public synchronized <T> void archiveObject(T object, ObjectMapper<T> mapper, String key) {
        File file = new File(folder, key);
        // Called before every write so the first write on a fresh path has a folder; when the
        // folder exists the call changes nothing.
        folder.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // The map is copied into a HashMap so the stored object is a serializable concrete
            // type whatever map the mapper returns.
            out.writeObject(new HashMap<>(mapper.toMap(object)));
        } catch (IOException e) {
            Logging.getLogger().error("Failed to write archive " + file, e);
        }
    }
}
