// Stand-in for the host platform's Maven run result (org.mule.dx.platform.api.maven): exit code and combined output.
package org.mule.dx.platform.api.maven;

public record MavenExecutionResult(int exitCode, String output) {
}
