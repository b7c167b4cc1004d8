package net.calsaren.modshade;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

/** The {@code modShade} settings of a mod's build. */
public interface ModShadeExtension {

    /** The package that the dependency packages are moved under. */
    Property<String> getRelocationBase();

    /** Explicit rules of the form {@code from.package -> to.package}; they win over planned ones. */
    ListProperty<String> getRelocations();

    /** The mod's own jar whose entries the shaded jar takes; with none set the shaded jar is not finalized. */
    RegularFileProperty getSourceArchive();
}
