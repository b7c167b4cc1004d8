package net.calsaren.modshade.task;

import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar;

import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;

/** The shaded mod jar; its settings are read by the action that finalizes the written archive. */
public abstract class ModShadeJar extends ShadowJar {

    /**
     * As inputs, a changed value makes Gradle rerun the task.
     */
    @Input
    public abstract Property<Boolean> getCopyDependencyLicenses();

    @Input
    public abstract ListProperty<String> getDependencyExcludes();
}
