// Stand-in for the game's English language table (the game cannot be had here): only what Squall calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** Every {@code assets/<namespace>/lang/en_us.json} on the classpath, merged into one table. */
final class Translations {
    private static Map<String, String> table;

    private Translations() {
    }

    /** The English text for a key, or null when no lang file has it. */
    static String get(String key) {
        if (table == null) {
            table = load();
        }
        return table.get(key);
    }

    private static Map<String, String> load() {
        ClassLoader loader = Translations.class.getClassLoader();
        Map<String, String> merged = new HashMap<>();
        try {
            // Each classpath root with an assets folder names its namespaces; every root is then
            // asked for each namespace's lang file, so a namespace spread over jars is read whole.
            TreeSet<String> namespaces = new TreeSet<>();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                namespaces.addAll(namespaces(roots.nextElement()));
            }
            for (String namespace : namespaces) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream();
                         Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry
                                : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            merged.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return merged;
    }

    /** The folder names under one {@code assets} root, in a directory or in a jar. */
    private static TreeSet<String> namespaces(URL assets) throws IOException {
        TreeSet<String> names = new TreeSet<>();
        if (assets.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) assets.openConnection()).getJarFile();
            // "assets/squall/lang/en_us.json" names the namespace "squall".
            jar.stream().map(entry -> entry.getName().split("/"))
                    .filter(parts -> parts.length > 2 && parts[0].equals("assets"))
                    .forEach(parts -> names.add(parts[1]));
            return names;
        }
        try (Stream<Path> children = Files.list(Path.of(assets.toURI()))) {
            children.filter(Files::isDirectory).forEach(dir -> names.add(dir.getFileName().toString()));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return names;
    }
}
