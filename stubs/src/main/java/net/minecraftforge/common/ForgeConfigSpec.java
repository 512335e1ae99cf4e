// Stand-in for Forge's ForgeConfigSpec: values with defaults and comments, loaded from a TOML file through NightConfig.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    /** Reads the file, first writing it with the defaults and comments when it is missing. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(Path file) throws IOException {
        boolean exists = Files.exists(file);
        CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build();
        if (exists) config.load();
        for (ConfigValue v : values) {
            if (!config.contains(v.path)) {
                config.set(v.path, v.defaultValue);
                config.setComment(v.path, v.comment);
            }
            // Read values get no type check here: a non-list at a list path fails the cast below
            // and a non-boolean stays as read, where Forge puts back the default.
            Object raw = config.get(v.path);
            // List elements that fail the element check are left out.
            v.value = v.elementCheck == null ? raw : ((List<?>) raw).stream().filter(v.elementCheck).collect(Collectors.toList());
        }
        if (!exists) {
            Files.createDirectories(file.getParent());
            config.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementCheck) {
            return add(new ConfigValue<List<? extends T>>(path, defaultValue, elementCheck));
        }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path, defaultValue)); }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final T defaultValue;
        final Predicate<Object> elementCheck;
        String comment;
        T value;

        ConfigValue(String path, T defaultValue, Predicate<Object> elementCheck) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.elementCheck = elementCheck;
        }

        public T get() { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue, null); }
    }
}
