/*
 * Enumerates the syntax kinds the dependency analysis can report, each with a single-bit code and
 * a display text. The codes are distinct powers of two, so several can be combined into one mask
 * by addition or OR, as AnalysisRequestor does, and the texts are the occurrence type strings that
 * AnalysisCalculator compares against.
 */
package com.vaadin.modernization.common;

/**
 * SyntaticPrimitive values
 */
public enum SyntacticPrimitive {
	/**
	 * Codes start at 0x0004, and 0x4000 is skipped between SPRING_VIEW and JDA_CAST_EXPRESSION.
	 */
	JDA_TYPE_DECLARATION(0x0004, "Type Declaration"),
	JDA_QUALIFIED_NAME(0x0008, "Qualified Name"), // Namespaces
	JDA_CLASS_INSTANCE_CREATION(0x0010, "Class Instance Creation"), // Constructors and derived classes
	JDA_FIELD_ACCESS(0x0020, "Field Access"), // Fields access
	JDA_METHOD_INVOCATION(0x0040, "Method Invocation"),

	JDA_EXPRESSION_EVALUATION(0x0080, "Expression Evaluation"), // Generic expression evaluation

	JDA_TYPE_ARGUMENT(0x0100, "Type Argument"),
	PFNDR_LOC(0x0200, "Lines of code"),

	JDA_CATCH_VARIABLE_DECLARATION(0x0400, "Catch Variable Declaration"), // Catch exception
	SPRING_CONSTRUCTOR_INJECTION(0X0800, "Spring Constructor Injection"),
	SPRING_FIELD_INJECTION(0X1000, "Spring Field Injection"),
	SPRING_VIEW(0x2000, "Spring View"),

	JDA_CAST_EXPRESSION(0x8000, "Cast Expression"), // Cast expressions
	JDA_MARKER_ANNOTATION(0x10000, "Marker Annotation"), // Annotations
	CONSTRUCTOR_SIGNATURE(0x20000, "Constructor Invocation Signature"),
	JDA_LOCAL_VAR(0x40000, "Local Variable"), // Local variable
	JDA_INSTANCE_OF_EXPRESSION(0x80000, "InstanceOf Expression"), // instanceof()
	JDA_METHOD_RETURN_TYPE(0x100000, "Method Return Type"),

	JDA_STATIC_FIELD(0x200000, "Static Field"),
	JDA_STATIC_INITIALIZER(0x400000, "Static Initializer"),
	JDA_SINGLE_VARIABLE_DECLARATION(0x800000, "Single Variable Declaration"),
	JDA_THROW_TYPE(0x1000000, "Throw Type"),
	JDA_FOR_LOOP_TYPE(0x2000000, "For Loop Type"),
	JDA_TYPE_PARAMETER(0x4000000, "Type Parameter"),
	JDA_TYPE_LITERAL(0x8000000, "Type Literal");

	private String text;
	private int code;

	/**
	 * The text must stay equal to the literals AnalysisCalculator matches, such as "Method
	 * Invocation" and "Class Instance Creation".
	 */
	public String getText() {
		return this.text;
	}

	public int getCode() {
		return this.code;
	}

	SyntacticPrimitive(int code, String text) {
		this.code = code;
		this.text = text;
	}

}
