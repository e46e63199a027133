/*
 * Key for Reporting's per-jar counters: a package path, a jar path and a project name, with the
 * jar file name and the raw package form derived when the paths are set. equals compares package
 * path, jar path and project, treating two nulls as equal. hashCode uses only the two paths, which
 * equal objects always share.
 */
package com.vaadin.modernization.common;

import java.io.File;

public class LogicalPhysicalProject {
	private String packagePath;
	private String packageRaw;
	private String jarPath;
	private String jarName;
	private String project;

	@Override
	public boolean equals(final Object o) {
		if (o instanceof LogicalPhysicalProject) {
			boolean packeqs = false;
			boolean jarpeqs = false;
			boolean projeqs = false;
			final LogicalPhysicalProject onew = (LogicalPhysicalProject) o;
			if (onew.packagePath == null && this.packagePath == null) {
				packeqs = true;
			} else if (onew.packagePath.equals(this.packagePath)) {
				packeqs = true;
			}
			if (onew.jarPath == null && this.jarPath == null) {
				jarpeqs = true;
			} else if (onew.jarPath.equals(this.jarPath)) {
				jarpeqs = true;
			}
			if (onew.project == null && this.project == null) {
				projeqs = true;
			} else if (onew.project != null && onew.project.equals(this.project)) {
				projeqs = true;
			}
			if (packeqs && jarpeqs && projeqs) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Both paths must be set before the object is hashed or used as a map key, and they must
		// not change afterwards, or its counter can no longer be found.
		return this.packagePath.hashCode() + this.jarPath.hashCode();
	}

	public void setJarPath(String jarPath) {
		this.jarPath = jarPath;
		// For example, /libs/ui.jar gives the jar name ui.jar.
		this.jarName = (new File(jarPath)).getName();
	}
	
	public void setPackagePath(String packagePath) {
		this.packagePath = packagePath;
		this.packageRaw = Utils.removeAllGtLt(packagePath);
	}
	
	public void setProject(String project) {
		this.project = project;
	}

	public String getJarPath() {
		return this.jarPath;
	}
	
	public String getJarName() {
		return this.jarName;
	}

	public String getPackagePath() {
		return this.packagePath;
	}

	public String getPackageRaw() {
		return this.packageRaw;
	}
	
	public String getProject() {
		return this.project;
	}
}
