package com.vaadin.modernization.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.internal.core.JarPackageFragmentRoot;

/**
 * Generic methods w/o any namespace dependencies
 */
public class Utils {

    /**
     * Indicates whether bindings are checked for being declared in the analyzed sources.
     * When false, isTypeDeclaredInSources always answers false.
     */
	public static volatile boolean USE_RESOLVERS = true; 

	/**
	 * Infer the physical JAR that provide the method
	 * 
	 * @param method the method
	 * @return jar path
	 */
	public static LogicalPhysicalProject getJarDependencyOfMethodDeclaration(IMethodBinding method) {
		LogicalPhysicalProject retval = new LogicalPhysicalProject();
		retval.setPackagePath(method.getDeclaringClass().getQualifiedName());
		IJavaElement jEParent = method.getDeclaringClass().getJavaElement();
		if (jEParent != null) {
			getJarDependencyFromJavaElement(jEParent, retval);
		}

		if ((retval.getJarPath() != null) && (retval.getJarPath().length() >= 1)) {
			return retval;
		} else {
			return null;
		}
	}

	/**
	 * Infer the physical JAR that provide the return type of the method
	 * 
	 * @param method the method
	 * @return jar path
	 */
	public static LogicalPhysicalProject getJarDependencyOfReturnType(IMethodBinding method) {
		LogicalPhysicalProject retval = new LogicalPhysicalProject();
		retval.setPackagePath(method.getReturnType().getQualifiedName());
		IJavaElement jEParent = method.getReturnType().getJavaElement();
		if (jEParent != null) {
			getJarDependencyFromJavaElement(jEParent, retval);
		}

		if ((retval.getJarPath() != null) && (retval.getJarPath().length() >= 1)) {
			return retval;
		} else {
			return null;
		}
	}

	/**
	 * Infer the physical JAR that provide the annotation
	 * 
	 * @param annotation the annotation
	 * @return jar path
	 */
	public static LogicalPhysicalProject getJarDependencyOfAnnotation(IAnnotationBinding annotation) {
		LogicalPhysicalProject retval = new LogicalPhysicalProject();
		retval.setPackagePath(annotation.getAnnotationType().getQualifiedName());
		IJavaElement jEParent = annotation.getAnnotationType().getJavaElement();
		if (jEParent != null) {
			getJarDependencyFromJavaElement(jEParent, retval);
		}

		if ((retval.getJarPath() != null) && (retval.getJarPath().length() >= 1)) {
			return retval;
		} else {
			retval.setJarPath("Error, JAR not found");
			return retval;
		}
	}

	/**
	 * get Jar path from JavaElement
	 * 
	 * @param element  JavaElement
	 * @param project  receives the jar path
	 */
	public static void getJarDependencyFromJavaElement(IJavaElement element, LogicalPhysicalProject project) {
		IJavaElement jEParent = element.getParent();
		if (jEParent != null) {
			if (jEParent.getClass() == JarPackageFragmentRoot.class) {
				JarPackageFragmentRoot parentRoot = (JarPackageFragmentRoot) jEParent;
				String physical = parentRoot.getPath().toString();
				project.setJarPath(physical);
				return;
			} else {
				getJarDependencyFromJavaElement(jEParent, project);
			}
		}
	}

	/**
	 * removeAllGtLt
	 * 
	 * @param text
	 * @return
	 */
	public static String removeAllGtLt(String text) {
		String retval = text;
		String shorterRetval = removeOneGtLt(text);
		while (shorterRetval != retval) {
			retval = shorterRetval;
			shorterRetval = removeOneGtLt(retval);
		}

		return retval;
	}

	/**
	 * removeOneGtLt
	 * 
	 * @param text
	 * @return
	 */
	public static String removeOneGtLt(String text) {
		String retval = "";
		// look up right first greater than then look up left first less than
		int right = text.indexOf(">");
		if (right < 0) {
			return text;
		}

		int left = right - 1;
		while (text.charAt(left) != '<') {
			left--;
		}

		retval = text.substring(0, left) + text.substring(right + 1);
		return retval;
	}

	/**
	 * startsWithAny
	 */
	public static boolean startsWithAny(String value, String[] prefixes) {
		for (String prefix : prefixes) {
			if (value.startsWith(prefix))
				return true;
		}
		return false;
	}

	/**
	 * Generic method for finding one value of String[] in the hierarchy of superclasses
	 */
	public static String findNeedleInHierarchy(ITypeBinding type, String[] needlePrefixes) {
		String retval = "";
		ITypeBinding ittp = type.getSuperclass();
		if (ittp != null) {
			String test = getRawQualifiedName(ittp);
			if (Utils.startsWithAny(test, needlePrefixes) && (! isTypeDeclaredInSources(ittp))) {
				return test;
			}
			return Utils.findNeedleInHierarchy(ittp, needlePrefixes);
		}
		return retval;
	}

	public static String getRawQualifiedName(ITypeBinding type) {
		String test = "";
		if (type.isParameterizedType() && (type.getErasure() != null)) {
			test = type.getErasure().getQualifiedName();
		} else {
			test = type.getQualifiedName();
		}
		return test;
	}

	/**
	 * Generic method for finding one value of String[] among the interfaces of the type and its superclasses
	 */
	public static String findNeedleInInterfaces(ITypeBinding type, String[] needlePrefixes) {
		String retval = "";

		ITypeBinding[] interfaces = type.getInterfaces();
		if ((interfaces != null) && (interfaces.length > 0)) {
			for (ITypeBinding interfaceType : interfaces) {
				String test = getRawQualifiedName(interfaceType);
				if (Utils.startsWithAny(test, needlePrefixes) && (! isTypeDeclaredInSources(interfaceType))) {
					return test;
				}
			}
		}

		if (retval.length() == 0) {
			// then last chance it was an inherited interface
			ITypeBinding superType = type.getSuperclass();
			if (superType != null) {
				return Utils.findNeedleInInterfaces(superType, needlePrefixes);
			}
		}

		return retval;
	}

	/**
	 * Finds whether code is dead or not
	 */
	public static boolean isDeadCode(ASTNode node) {
		boolean retval = false;

		if (node != null) {
			retval = isDeadCode(node.getParent(), node);
		}
		return retval;
	}

	/**
	 * Finds whether code is dead or not
	 */
	public static boolean isDeadCode(ASTNode parent, ASTNode node) {
		boolean retval = false;

		if (parent != null) {
			if (parent instanceof IfStatement) {
				IfStatement ifStatement = (IfStatement) parent;
				Object condition = ifStatement.getExpression().resolveConstantExpressionValue();
				if ((condition != null) && (condition.equals(Boolean.FALSE))) {
					if (ifStatement.getThenStatement().equals(node)) {
						return true;
					}
					if (node.equals(ifStatement.getElseStatement())) {
						return isDeadCode(parent.getParent(), parent);
					}
				} else if ((condition != null) && (condition.equals(Boolean.TRUE))) {
					if (ifStatement.getThenStatement().equals(node)) {
						return isDeadCode(parent.getParent(), parent);
					}
					if (node.equals(ifStatement.getElseStatement())) {
						return true;
					}
				}
			}
			return isDeadCode(parent.getParent(), parent);
		}
		return retval;
	}

	/**
	 * Indicates whether an IBinding element is declared in analyzed sources
	 * 
	 * @param binding
	 * @return
	 */
	public static boolean isTypeDeclaredInSources(IBinding binding) {
		if (! USE_RESOLVERS) {
			return false;
		}
		
		boolean isFromSource = false;
		
		if (binding.getKind() == IBinding.ANNOTATION) {
			isFromSource = ((IAnnotationBinding)binding).getAnnotationType().isFromSource();
		}
		else if (binding.getKind() == IBinding.MEMBER_VALUE_PAIR) {
			// ignore
		}
		else if (binding.getKind() == IBinding.METHOD) {
			isFromSource = ((IMethodBinding)binding).getDeclaringClass().isFromSource();
		}
		else if (binding.getKind() == IBinding.MODULE) {
			// ignore
		}
		else if (binding.getKind() == IBinding.PACKAGE) {
			// ignore
		}
		else if (binding.getKind() == IBinding.TYPE) { 
			isFromSource = ((ITypeBinding)binding).isFromSource();
		}
		else if (binding.getKind() == IBinding.VARIABLE) {
			// a local variable or a parameter has no declaring class: it is declared in the sources analyzed
			IVariableBinding variable = (IVariableBinding) binding;
			isFromSource = !variable.isField() || variable.getDeclaringClass().isFromSource();
		}

		return isFromSource;
	}
	
	/** 
	 * Generic utility to load source files 
	 * 
	 * @param packageRootPath Java source path
	 * @return List of source file
	 * @throws IOException thrown if source file loading is an error
	 */
	public static List<File> loadSourceFiles(String packageRootPath)
		    throws IOException {
		        try (Stream<Path> stream = Files.walk(Paths.get(packageRootPath))) {
		            return stream.filter(path -> !Files.isDirectory(path))
		                         .filter(path -> path.toString()
		                                             .endsWith(".java"))
		                         .filter(path -> !path.getFileName()
		                        		                 .toString()
		                        		                 .equals("package-info.java"))
		                         .filter(path -> !path.getFileName()
                                                 		 .toString()
                                                 		 .equals("module-info.java"))
		                         .map(path -> path.toFile())
		                         .collect(Collectors.toList());
		        }
		    }
	
	/**
	 * Create AST parser
	 * 
	 * @param compileSourceRoots source code directory
	 */
	public static ASTParser createParser(List<String> compileSourceRoots, List<String> compilePath, String sourceEncoding) {
		
		String[] sources = compileSourceRoots.toArray(new String[0]);
		String[] classpath = compilePath.toArray(new String[0]);
		
		final ASTParser parser = ASTParser.newParser(AST.JLS8);
		// Set options
		parser.setResolveBindings(true);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setBindingsRecovery(false);
		parser.setCompilerOptions(getCompilerOptions());
		parser.setEnvironment(classpath, sources, Collections.nCopies(sources.length, sourceEncoding).toArray(new String[0]), true);
		return parser;
	}

	/**
	 * @return Compiler option for JAVA 11
	 */
	public static Hashtable<String, String> getCompilerOptions() {
		final Hashtable<String, String> options = JavaCore.getOptions();
		options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_11);
		options.put(JavaCore.COMPILER_COMPLIANCE, JavaCore.VERSION_11);
		options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, JavaCore.VERSION_11);
		return options;
	}
}
