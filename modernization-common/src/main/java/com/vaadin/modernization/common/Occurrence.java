package com.vaadin.modernization.common;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.internal.core.JarPackageFragmentRoot;

/**
 * Occurrence Data Object
 */
public class Occurrence {

	private String source = "";
	private int line = -1;
	private int col = -1;
	private String occurrenceType = "";
	private String dependencyClass = "";
	private String dependencyClassRawType = "";

	private SyntacticPrimitive syntacticPrimitive;

	private String methodSignature = "";
	private String expressionType = "";
	private String inheritedClass = "";
	private String inheritedClassRawType = "";

	private String text = "";
	private String path = "";
	private String jarSource;

	private boolean isError = false;
	private boolean isDead = false;
	private String errorMessage = "";

	public static Occurrence createGenericOccurrence(String physicalPath, CompilationUnit unit, int position) {
		final Occurrence o = new Occurrence();

		o.setPath(physicalPath);
		o.setCol(unit.getColumnNumber(position));
		o.setLine(unit.getLineNumber(position));

		return o;
	}

	/**
	 * getSource of this occurrence
	 * 
	 * @return source
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * setSource of this occurrence
	 * 
	 * @param source
	 *            source
	 */
	public void setSource(String source) {
		this.source = source.replace(';', '/');
	}

	/**
	 * getLine for this occurrence
	 * 
	 * @return line
	 */
	public int getLine() {
		return this.line;
	}

	/**
	 * setLine for this occurrence
	 * 
	 * @param line
	 *            line
	 */
	public void setLine(int line) {
		this.line = line;
	}

	/**
	 * getColumn for this occurrence
	 * 
	 * @return column
	 */
	public int getCol() {
		return this.col;
	}

	/**
	 * setColumn for this occurrence
	 * 
	 * @param column
	 *            column
	 */
	public void setCol(int column) {
		this.col = column;
	}

	/**
	 * getOccurrenceType for this occurrence
	 * 
	 * @return occurrenceType
	 */
	public String getOccurrenceType() {
		return this.occurrenceType;
	}

	/**
	 * setOccurrenceType for this occurrence
	 * 
	 * @param occurrenceType
	 *            occurrenceType
	 */
	public void setOccurrenceType(String occurrenceType) {
		this.occurrenceType = occurrenceType.replace(';', '/');
	}

	public SyntacticPrimitive getSyntacticPrimitive(SyntacticPrimitive sp) {
		return this.syntacticPrimitive;
	}

	public void setSyntacticPrimitive(SyntacticPrimitive sp) {
		this.syntacticPrimitive = sp;
	}

	/**
	 * getDependencyClass for this occurrence
	 * 
	 * @return dependencyClass
	 */
	public String getDependencyClass() {
		return this.dependencyClass;
	}

	/**
	 * setDependencyClass for this occurrence
	 * 
	 * @param dependencyClass
	 *            dependencyClass
	 */
	public void setDependencyClass(String dependencyClass, IBinding binding) {
		this.dependencyClass = dependencyClass.replace(';', '/');
		this.dependencyClassRawType = Utils.removeAllGtLt(this.dependencyClass);

		if(binding != null) {
			// we also anchor the packager JAR if possible
	        try { 
	        	IJavaElement javaElement = binding.getJavaElement();
	            for (int i=0; i<25; i++)
	            {
		            if (javaElement instanceof JarPackageFragmentRoot) {
		    			this.jarSource = javaElement.getElementName();          	
		            	break;
		            }
		            javaElement = javaElement.getParent();
	            }
	        }
	        catch (Exception e) {}
		}
	}

	/**
	 * getDependencyClassRawType for this occurrence
	 * 
	 * @return dependencyClassRawType
	 */
	public String getDependencyClassRawType() {
		return this.dependencyClassRawType;
	}

	/**
	 * getExpressionType for this occurrence
	 * 
	 * @return expressionType
	 */
	public String getExpressionType() {
		return this.expressionType;
	}

	/**
	 * setExpressionType for this occurrence
	 * 
	 * @param expressionType
	 *            expressionType
	 */
	public void setExpressionType(String expressionType) {
		this.expressionType = expressionType.replace(';', '/');
	}

	/**
	 * getInheritedClass for this occurrence
	 * 
	 * @return inheritedClass
	 */
	public String getInheritedClass() {
		return this.inheritedClass;
	}

	/**
	 * setInheritedClass for this occurrence
	 * 
	 * @param inheritedClass
	 *            inheritedClass
	 */
	public void setInheritedClass(String inheritedClass) {
		this.inheritedClass = inheritedClass.replace(';', '/');
		this.inheritedClassRawType = Utils.removeAllGtLt(this.inheritedClass);
	}

	/**
	 * getInheritedClassRawType for this occurrence
	 * 
	 * @return inheritedClassRawType
	 */
	public String getInheritedClassRawType() {
		return this.inheritedClassRawType;
	}

	/**
	 * getText for this occurrence
	 * 
	 * @return text
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * setText for this occurrence
	 * 
	 * @param text
	 *            text
	 */
	public void setText(String text) {
		this.text = text.replace(';', '/');
	}

	/**
	 * getPath for this occurrence
	 * 
	 * @return path
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * setPath for this occurrence
	 * 
	 * @param path
	 *            path
	 */
	public void setPath(String path) {
		this.path = path.replace(';', '/');
	}

	/**
	 * isError for this occurrence
	 */
	public boolean isError() {
		return this.isError;
	}

	/**
	 * setError for this occurrence
	 * 
	 * @param isError
	 *            isError
	 */
	public void setError(boolean isError) {
		this.isError = isError;
	}

	/**
	 * isDead for this occurrence Indicates dead code when inside unreachable or
	 * dead code
	 */
	public boolean isDead() {
		return this.isDead;
	}

	public String getDead() {
		String retval = "";
		if (this.isDead) {
			retval = "\u2620";
		}
		return retval;
	}

	/**
	 * setDead for this occurrence
	 * 
	 * @param isDead
	 *            isDead
	 */
	public void setDead(boolean isDead) {
		this.isDead = isDead;
	}

	/**
	 * getErrorMessage for this occurrence
	 * 
	 * @return errorMessage
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * setErrorMessage for this occurrence
	 * 
	 * @param errorMessage
	 *            errorMessage
	 */
	public void setErrorMessage(String errorMessage) {
		if (errorMessage == null) {
			errorMessage = "empty message";
		}
		this.errorMessage = errorMessage.replace(';', '/');
	}

	/**
	 * getMethodSignature for this occurrence
	 * 
	 * @return getMethodSignature
	 */
	public String getMethodSignature() {
		return this.methodSignature;
	}

	/**
	 * setMethodSignature for this occurrence
	 * 
	 * @param methodSignature
	 *            methodSignature
	 */
	public void setMethodSignature(String methodSignature) {
		if (methodSignature == null) {
			methodSignature = "empty message";
		}
		this.methodSignature = methodSignature.replace(';', '/');
	}

	/**
	 * getJarSource for this occurrence
	 * 
	 * @return jarSource
	 */
	public String getJarSource() {
		return this.jarSource;
	}
}
