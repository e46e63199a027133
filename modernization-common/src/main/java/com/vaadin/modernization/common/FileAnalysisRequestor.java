/*
 * Runs a JavaDependencyAnalyzer visitor over each compilation unit that a batch AST parse hands to
 * acceptAST. The constructor stores the patterns and reporting object, and every analyzer created
 * here shares them. acceptAST sums a fixed set of syntactic primitive codes and passes the total
 * to the analyzer.
 */
package com.vaadin.modernization.common;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FileASTRequestor;

/**
 * Requestor of the AST
 *
 */
public class FileAnalysisRequestor extends FileASTRequestor {

	String[] patterns = null;
	IProgressMonitor monitor;
	Reporting reporting;

	/**
	 * Constructor
	 * 
	 * @param patterns
	 * @param monitor
	 * @param reporting
	 */
	public FileAnalysisRequestor(String[] patterns, IProgressMonitor monitor, Reporting reporting) {
		this.patterns = patterns;
		this.monitor = monitor;
		this.reporting = reporting;
	}

	/**
	 * Runs our own JDA analyzer on the accepted AST
	 */
	public void acceptAST(String sourceFilePath, CompilationUnit ast) {
		// create a JDA analyzer
		int sps = 1;
		// sps starts at 1 and adds the code of each of the ten listed primitives.
		sps += SyntacticPrimitive.JDA_TYPE_DECLARATION.getCode();
		sps += SyntacticPrimitive.JDA_TYPE_ARGUMENT.getCode();
		sps += SyntacticPrimitive.JDA_QUALIFIED_NAME.getCode();
		sps += SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode();
		sps += SyntacticPrimitive.JDA_FIELD_ACCESS.getCode();
		sps += SyntacticPrimitive.JDA_METHOD_INVOCATION.getCode();
		sps += SyntacticPrimitive.JDA_CAST_EXPRESSION.getCode();
		sps += SyntacticPrimitive.JDA_LOCAL_VAR.getCode();
		sps += SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION.getCode();
		sps += SyntacticPrimitive.JDA_METHOD_RETURN_TYPE.getCode();

		// The source text is re-read from sourceFilePath rather than taken from the AST.
		JavaDependencyAnalyzer jda = new JavaDependencyAnalyzer(this.patterns, sps, ast, sourceFilePath,
				FinderCommonUtils.getSource(sourceFilePath), this.reporting);
		// The analyzer acts as a visitor and walks the tree from its root.
		ast.accept(jda);
	}
}
