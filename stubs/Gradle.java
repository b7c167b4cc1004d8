// Stand-in for the Gradle command line, which no registry here serves. Run by stubs/gradle as
// `Gradle.java -p DIR TASK...`: makes a ProjectBuilder project of DIR named after it, applies
// DIR/build.gradle and runs the named tasks' actions in the order given.

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public final class Gradle {

    public static void main(String[] args) {
        if (args.length < 3 || !"-p".equals(args[0])) {
            System.err.println("Usage: stubs/gradle -p DIR TASK...");
            System.exit(2);
        }
        var directory = new File(args[1]).getAbsoluteFile();
        try {
            var project = ProjectBuilder.builder()
                    .withProjectDir(directory)
                    .withName(directory.getName())
                    .withGradleUserHomeDir(new File(directory, "build/gradle-user-home"))
                    .build();
            project.apply(Map.of("from", "build.gradle"));
            for (var taskName : Arrays.asList(args).subList(2, args.length)) {
                // Unlike the Gradle command line, this runs no task dependencies and skips no
                // up-to-date task.
                run(project.getTasks().getByName(taskName));
            }
            // Gradle's worker threads would keep the JVM alive.
            System.exit(0);
        } catch (RuntimeException failure) {
            System.err.println("BUILD FAILED");
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                System.err.println("> " + cause.getMessage());
            }
            System.exit(1);
        }
    }

    /** Gradle creates the parent folders of a task's output files before it runs the task's actions. */
    private static void run(Task task) {
        task.getOutputs().getFiles().forEach(output -> output.getParentFile().mkdirs());
        task.getActions().forEach(action -> action.execute(task));
        System.out.println("Ran " + task.getPath());
    }
}
