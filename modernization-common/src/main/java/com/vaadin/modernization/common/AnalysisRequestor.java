/*
 * Receives each compilation unit that the JDT parser produces and runs a dependency visitor over
 * its tree, handing it the search patterns, a bitmask of the syntax kinds to record, the unit's
 * path and source, and the shared Reporting that collects the results. The optional progress
 * monitor is advanced by one per unit.
 */
package com.vaadin.modernization.common;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTRequestor;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Requestor of the AST
 *
 */
public class AnalysisRequestor extends ASTRequestor {

	String[] patterns = null;
	IProgressMonitor monitor;
	Reporting reporting;
	static String current = "";

	/**
	 * Constructor
	 * 
	 * @param patterns
	 * @param monitor
	 * @param reporting
	 */
	public AnalysisRequestor(String[] patterns, IProgressMonitor monitor, Reporting reporting) {
		this.patterns = patterns;
		this.monitor = monitor;
		this.reporting = reporting;
	}

	/**
	 * Runs our own JDA analyzer on the accepted AST
	 */
	@Override
	public final void acceptAST(ICompilationUnit unit, CompilationUnit node) {
		try {
			// create a JDA analyzer
			int sps = 1;
			// Each code is a distinct single bit, so summing them equals OR-ing them into one
			// mask; the starting 1 sets a bit that no SyntacticPrimitive code uses.
			sps += SyntacticPrimitive.JDA_TYPE_DECLARATION.getCode();
			sps += SyntacticPrimitive.JDA_TYPE_ARGUMENT.getCode();
			sps += SyntacticPrimitive.JDA_QUALIFIED_NAME.getCode();
			sps += SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode();
			sps += SyntacticPrimitive.JDA_FIELD_ACCESS.getCode();
			sps += SyntacticPrimitive.JDA_METHOD_INVOCATION.getCode();
			sps += SyntacticPrimitive.JDA_EXPRESSION_EVALUATION.getCode();
			sps += SyntacticPrimitive.JDA_CAST_EXPRESSION.getCode();
			sps += SyntacticPrimitive.JDA_LOCAL_VAR.getCode();
			sps += SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION.getCode();
			sps += SyntacticPrimitive.JDA_METHOD_RETURN_TYPE.getCode();

			JavaDependencyAnalyzer jda = new JavaDependencyAnalyzer(this.patterns, sps, node, unit.getPath().toOSString(),
					unit.getSource(), this.reporting);
			node.accept(jda);

			if (this.monitor != null) {
				this.monitor.worked(1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
