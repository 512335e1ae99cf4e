// Stand-in for Forge's loading of the mod whose META-INF/mods.toml is on the class path: constructs its @Mod class,
// registers its @Mod.EventBusSubscriber classes, loads its configs from <serverDir>/config, runs its common setup.
package net.minecraftforge.fml;

import java.io.Reader;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public final class ModLoader {
    private ModLoader() {}

    public static void load(Path serverDir) throws Exception {
        URI uri = ClassLoader.getSystemResource("META-INF/mods.toml").toURI();
        Path toml = uri.getScheme().equals("jar")
                ? FileSystems.newFileSystem(uri, Collections.emptyMap()).getPath("/META-INF/mods.toml")
                : Paths.get(uri);
        String modId;
        try (Reader in = Files.newBufferedReader(toml)) {
            // Only the first mod listed in the first mods.toml found is loaded; Forge loads every
            // mod each mods.toml lists.
            modId = new TomlParser().parse(in).<List<Config>>get("mods").get(0).get("modId");
        }
        ModLoadingContext context = ModLoadingContext.current = new ModLoadingContext();
        Path root = toml.getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString();
                if (!name.endsWith(".class")) continue;
                // Each class under that root is loaded, uninitialized, to read its annotations;
                // Forge finds them by scanning class files instead.
                Class<?> c = Class.forName(name.replace(".class", "").replace('/', '.'), false, ClassLoader.getSystemClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) c.getConstructor().newInstance();
                Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(modId)) MinecraftForge.EVENT_BUS.register(c);
            }
        }
        for (Map.Entry<ModConfig.Type, ForgeConfigSpec> config : context.configs.entrySet()) {
            config.getValue().load(serverDir.resolve("config/" + modId + "-" + config.getKey().name().toLowerCase() + ".toml"));
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        context.modBus.post(setup);
        setup.work.forEach(Runnable::run);
    }
}
