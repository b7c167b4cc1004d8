package net.calsaren.modshade;

import java.util.List;

import net.calsaren.modshade.shadow.FinalizeModShadeArchiveAction;
import net.calsaren.modshade.task.ModShadeJar;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.BasePlugin;
import org.gradle.api.plugins.BasePluginExtension;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.jvm.tasks.Jar;

/**
 * Adds the {@code modShade} extension and configuration and the {@code modShadeJar} task, which
 * shades the configuration's jars into the mod's archive and then finalizes the result.
 */
public final class ModShadePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // BasePluginExtension, read below for the libs directory, exists only once the base plugin
        // is applied; getByType would throw without it.
        project.getPluginManager().apply(BasePlugin.class);
        var extension = project.getExtensions().create("modShade", ModShadeExtension.class);
        var modShade = project.getConfigurations().create("modShade");
        // withType also fires if the Java plugin is applied later. Being a convention, an
        // explicitly set sourceArchive still wins over the jar task's file.
        project.getPlugins().withType(JavaPlugin.class, javaPlugin -> extension.getSourceArchive().convention(
                project.getTasks().named(JavaPlugin.JAR_TASK_NAME, Jar.class).flatMap(Jar::getArchiveFile)));

        var finalizeAction = new FinalizeModShadeArchiveAction(
                extension.getSourceArchive(), modShade, extension.getRelocationBase(), extension.getRelocations());
        project.getTasks().register("modShadeJar", ModShadeJar.class, task -> {
            // An unset source archive must resolve to no files, as a missing value would fail the copy.
            task.from(extension.getSourceArchive().map(List::of).orElse(List.of()));
            task.setConfigurations(List.of(modShade));
            task.getDestinationDirectory().convention(project.getExtensions().getByType(BasePluginExtension.class).getLibsDirectory());
            task.getArchiveClassifier().convention("all");
            task.getCopyDependencyLicenses().convention(true);
            // Trailing dots make Shadow move whole package segments only, as the finalizing action does.
            task.doFirst(ignored -> finalizeAction.finalRules()
                    .forEach(rule -> task.relocate(rule.fromPackage() + ".", rule.toPackage() + ".")));
            // Added after Shadow's own copy action, so it runs on the jar Shadow has just written.
            task.doLast(finalizeAction);
        });
    }
}
