/*
 * Scans one parsed Java compilation unit with resolved bindings for uses of library types whose
 * qualified names start with any configured needle prefix, and turns each hit into an Occurrence
 * handed to Reporting. JDT calls the visit methods as it walks the tree. Most of them resolve a
 * type binding, test it three ways (a direct prefix match on a type not declared in project
 * sources, a needle in its superclass chain, a needle among its interfaces) and record one
 * occurrence. The flags bitmask switches several visitors on or off. Each instance keeps state
 * across calls: the design-root flag set by annotations and the set of recorded static positions.
 */
package com.vaadin.modernization.common;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jface.text.Document;

/**
 * Every visit method returns true, either directly or through super.visit, so JDT keeps descending
 * into child nodes and nested constructs are checked on their own. Each visitor catches its own
 * binding failures and turns them into error occurrences that carry the exception message, so one
 * unresolvable node does not stop the walk over the rest of the unit.
 */
@SuppressWarnings("JavadocReference")
public class JavaDependencyAnalyzer extends ASTVisitor {

    /**
     * Compared with resolved annotation type names in visitAnnotation. A match marks the visitor
     * as being inside a design-root class, which enables the non-static field check in
     * visit(FieldDeclaration).
     */
    private static final String DESIGN_ANNOTATION = "com.vaadin.annotations.DesignRoot";

    /**
     * When this annotation sits on a constructor or a field, visitAnnotation runs its injection
     * checks. On any other target it is only counted as a jar dependency.
     */
    private static final String AUTOWIRED_ANNOTATION = "org.springframework.beans.factory.annotation.Autowired";


    /**
     * When this annotation sits on a type declaration, visitAnnotation tests that type itself
     * against the needles and records a view occurrence.
     */
    private static final String SPRINGVIEW_ANNOTATION = "com.vaadin.spring.annotation.SpringView";
    public String getOccurrenceTypeString;
    /**
     * Qualified-name prefixes that decide which types count as dependencies. They are passed to
     * Utils.startsWithAny and to the hierarchy and interface lookups in every check.
     */
    String[] needlePrefix = null;
    /**
     * Bitmask of SyntacticPrimitive codes. A gated visitor runs its check only when every bit of
     * its code is also set here: if a code were 4, flags 5 would pass and flags 3 would not. Try
     * statements, type declarations, qualified names, method invocations, annotations, static
     * fields and initializers are not gated.
     */
    int flags = 0;
    /**
     * The unit being walked and the file path. Both go to Occurrence.createGenericOccurrence,
     * together with a node's start offset, for every occurrence this visitor builds.
     */
    CompilationUnit unit;
    String physical;
    /**
     * Receives every occurrence and every jar-dependency count this visitor produces.
     */
    Reporting reporting;
    /**
     * Each watchMe field is overwritten at the start of its visit method, so it holds the most
     * recently entered node of that kind. watchMeTry is set even when the try statement yields no
     * occurrence.
     */
    QualifiedName watchMeQualifiedName = null;
    TryStatement watchMeTry;
    FieldAccess watchMeFieldAccess = null;
    MethodInvocation watchMeMethodInvocation;
    SuperMethodInvocation watchMeSuperMethodInvocation;
    /**
     * Set when a DesignRoot annotation is visited and cleared nowhere in this class, so once true
     * it stays true for the rest of this instance's traversal.
     */
    private boolean isDesignClass = false;
    /**
     * Holds the declaring class name of the last Autowired constructor or the declared type name
     * of the last Autowired field. Each such annotation overwrites it.
     */
    String mdqn = "";
    /**
     * Start offsets already reported as static fields or static initializer blocks. Both visitors
     * share this set, so an offset is reported at most once per instance even if its node is
     * visited again.
     */
    private Set<Integer> recordedStaticPositions = new HashSet<>();

    /**
     * Stores the needles, flags and context. It then records a marker occurrence for the whole
     * file whose line field holds the source's line count rather than a position.
     */
    public JavaDependencyAnalyzer(String[] needlePrefix, int flags, CompilationUnit unit, String physical, String source, Reporting reporting) {
        this.needlePrefix = needlePrefix;
        this.flags = flags;
        this.unit = unit;
        this.physical = physical;
        this.reporting = reporting;

        //record a marker occurrence carrying the file's line count
        try {
            // The JFace Document counts lines in the raw source text; for example "a\nb" gives 2.
            // If anything in this block throws, the exception is discarded, no marker is added and
            // construction still completes.
            Document doc = new Document(source);
            Occurrence o = new Occurrence();
            o.setOccurrenceType(SyntacticPrimitive.PFNDR_LOC.getText());
            o.setPath(physical);
            o.setLine(doc.getNumberOfLines());
            reporting.addOccurrence(o);
        } catch (Exception e) {

        }
    }

    /**
     * Reports a parameterized type such as List<X> when any of its type arguments matches the
     * needles, at most once per parameterized type.
     */
    public boolean visit(ParameterizedType node) {

        if ( (flags & SyntacticPrimitive.JDA_TYPE_ARGUMENT.getCode()) == SyntacticPrimitive.JDA_TYPE_ARGUMENT.getCode()) {
            try {
                // Arguments are checked in order, and the first match ends the loop by throwing
                // OneIsEnoughException. So a Map<A, B> where both A and B match yields a single
                // occurrence that describes A.
                for (Object obt : node.typeArguments()) {

                    Type to = (Type) obt;
                    ITypeBinding ittp = to.resolveBinding();

                    // The three tests are independent. The hierarchy lookup and the interface
                    // lookup each count as a match when they return a non-empty name.
                    // observedMatches needs the argument's own name to start with a needle while
                    // the type is not declared in the project's sources. A project class extending
                    // a needle class therefore matches by inheritance but not by observation.
                    String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                    String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                    boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp) ;
                    boolean inheritedMatches = inheritanceClass.length() > 0 ;
                    boolean implementsMatches = implementsInterface.length() > 0 ;

                    if (observedMatches || inheritedMatches || implementsMatches) {

                        // The occurrence is placed at the start of the whole parameterized type,
                        // not at the argument that matched.
                        int position = node.getStartPosition();
                        Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                        o.setOccurrenceType(SyntacticPrimitive.JDA_TYPE_ARGUMENT.getText());
                        o.setDependencyClass(ittp.getQualifiedName(), ittp);
                        o.setDead(Utils.isDeadCode(node));
                        // The inherited class is chosen in a fixed priority: the argument's raw
                        // name when it matches directly, otherwise the name returned by the
                        // superclass-chain lookup, otherwise the interface name.
                        if (observedMatches) {
                            o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                        } else if (inheritedMatches) {
                            o.setInheritedClass(inheritanceClass);
                        } else {
                            o.setInheritedClass(implementsInterface);
                        }

                        o.setSource(node.toString());
                        reporting.addOccurrence(o);

                        // Stops after the first matching argument. The exception is caught just
                        // below and ignored, so the method still returns true.
                        throw new OneIsEnoughException();

                    }
                }
            } catch (OneIsEnoughException x1) {

            } catch (Exception e1) {
                // Any other failure, for example a null binding reached through ittp, records an
                // error occurrence at offset 0 rather than at the node, together with the
                // exception message.
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, 0);
                o.setOccurrenceType(SyntacticPrimitive.JDA_TYPE_ARGUMENT.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);
            }
        }

        // Returning true continues into the type arguments, so nested parameterized types such as
        // List<Map<K, V>> are checked separately.
        return true;
    }

    /**
     * Handles dotted names in two shapes: a qualifier that is a variable, as in
     * someVariable.member, and a qualifier that is a type whose member resolves to a final
     * variable, such as SomeType.CONSTANT.
     */
    public boolean visit(QualifiedName node) {
        watchMeQualifiedName = node;

        // Only the qualifier is resolved, and its binding kind picks the branch. Qualifiers of
        // other kinds, such as packages, record nothing.
        IBinding nodeSubType = node.getQualifier().resolveBinding();

        if (nodeSubType instanceof IVariableBinding) {

            IVariableBinding eleAsVariable = (IVariableBinding) nodeSubType;
            try {
                // Matches when the variable's declared type starts with a needle and is not a
                // project source type. The match is filed as a field access. Its inherited class
                // is the raw type name plus the accessed simple name: with a variable of type
                // com.vaadin.ui.Label and member caption it becomes com.vaadin.ui.Label.caption.
                if (Utils.startsWithAny(eleAsVariable.getType().getQualifiedName(), needlePrefix) && ! Utils.isTypeDeclaredInSources(eleAsVariable.getType())) {

                    int position = node.getStartPosition();
                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                    o.setOccurrenceType(SyntacticPrimitive.JDA_FIELD_ACCESS.getText());
                    o.setSource(node.toString());
                    o.setDependencyClass(eleAsVariable.getType().getQualifiedName(), eleAsVariable.getType());
                    o.setInheritedClass(Utils.getRawQualifiedName(eleAsVariable.getType()) + "."
                            + node.getName().toString());
                    o.setDead(Utils.isDeadCode(node));
                    reporting.addOccurrence(o);

                }
            } catch (Exception e1) {

                // Failures in this branch are filed under the qualified-name primitive, not under
                // the field-access primitive that a successful match uses.
                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_QUALIFIED_NAME.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

            }

        } else if (nodeSubType instanceof ITypeBinding
                && node.resolveBinding() instanceof IVariableBinding
                && (node.resolveBinding().getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
            // Reached only when the qualifier is a type and the whole name resolves to a variable
            // with the FINAL bit set. Non-final static fields and nested type names therefore take
            // neither branch.
            ITypeBinding eleAsType = (ITypeBinding) nodeSubType;
            try {
                // Same needle and sources tests as the variable branch, but the type tested is the
                // qualifier itself, and the match is recorded as a qualified-name occurrence.
                if (Utils.startsWithAny(eleAsType.getQualifiedName(), needlePrefix) && ! Utils.isTypeDeclaredInSources(eleAsType)) {

                    int position = node.getStartPosition();
                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                    o.setOccurrenceType(SyntacticPrimitive.JDA_QUALIFIED_NAME.getText());
                    o.setSource(node.toString());
                    o.setDependencyClass(eleAsType.getQualifiedName(), eleAsType);
                    o.setInheritedClass(Utils.getRawQualifiedName(eleAsType) + "." + node.getName().toString());
                    o.setDead(Utils.isDeadCode(node));
                    reporting.addOccurrence(o);

                }
            } catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_QUALIFIED_NAME.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);
            }
        }

        // Returning true also visits the qualifier and the simple name, so for a longer chain
        // a.b.c this method is entered again for a.b.
        return true;
    }

    /**
     * For super(...) calls, resolves the invoked constructor and records a constructor-signature
     * occurrence when its declaring class matches directly. It shares the class-instance-creation
     * flag and that primitive for errors.
     */
    public boolean visit(SuperConstructorInvocation node) {

        if ((flags & SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode()) == SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode()) {
            try {
                // A missing constructor binding or declaring class is turned into an exception, so
                // the catch below records it as an error occurrence and logs it.
                IMethodBinding imb = node.resolveConstructorBinding();

                if (imb == null) {
                    throw new RuntimeException("Constructor binding resolution failed");
                }

                ITypeBinding ittp = imb.getDeclaringClass();

                if (ittp == null) {
                    throw new RuntimeException("Failed to get declaring class from constructor binding");
                }

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp) ;
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                // Any of the three matches enters this block, but a signature occurrence is added
                // only for a direct match. A match found only through inheritance or interfaces
                // records nothing and just leaves through OneIsEnoughException.
                if (observedMatches || inheritedMatches || implementsMatches) {

                    int position = node.getStartPosition();

                    Occurrence oSig = Occurrence.createGenericOccurrence(physical, unit, position);

                    oSig.setOccurrenceType(SyntacticPrimitive.CONSTRUCTOR_SIGNATURE.getText());
                    oSig.setDependencyClass(imb.getDeclaringClass().getQualifiedName(), imb.getDeclaringClass());
                    // The signature is taken from the binding's generic method declaration, so a
                    // call to a constructor of a parameterized type reports the declared form
                    // rather than the instantiated one.
                    oSig.setMethodSignature(imb.getMethodDeclaration().toString());
                    oSig.setDead(Utils.isDeadCode(node));
                    // Long calls are shortened: text under 62 characters is kept whole, otherwise
                    // only the first 60 characters are stored. A 61-character call stays intact,
                    // while a 62-character one loses its last 2 characters.
                    if (node.toString().length() < 62) {
                        oSig.setSource(node.toString());
                    } else {
                        oSig.setSource(node.toString().substring(0, 60));
                    }

                    //only create new instance occurrence for types from needle
                    if (observedMatches) {
                        reporting.addOccurrence(oSig);
                    }

                    //only first one
                    throw new OneIsEnoughException();
                }
            }
            catch (OneIsEnoughException x1 ) {

            }
            catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

                LivitrinLogger.log("ERROR: " + o.getPath() + " (class instance instantiation) " + e1.getMessage());
            }
        }

        return true;
    }

    /**
     * For new expressions, records a class-instance-creation occurrence for any of the three
     * matches. For direct matches only, it also records a constructor-signature occurrence at the
     * same offset.
     */
    public boolean visit(ClassInstanceCreation node) {

        if ( (flags & SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode()) == SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode()) {
            try {
                IMethodBinding imb = node.resolveConstructorBinding();

                // Both null checks turn unresolved bindings into exceptions, which the catch below
                // records as error occurrences and writes to the log.
                if (imb == null) {
                    throw new RuntimeException("Constructor binding resolution failed");
                }

                ITypeBinding ittp = imb.getDeclaringClass();

                if (ittp == null) {
                    throw new RuntimeException("Failed to get declaring class from constructor binding");
                }

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp) ;
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                if (observedMatches || inheritedMatches || implementsMatches) {

                    int position = node.getStartPosition();

                    // Two occurrences are prepared at the same offset: o always describes the
                    // creation, and oSig describes the constructor signature.
                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                    Occurrence oSig = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getText());
                    oSig.setOccurrenceType(SyntacticPrimitive.CONSTRUCTOR_SIGNATURE.getText());
                    o.setDependencyClass(imb.getDeclaringClass().getQualifiedName(), imb.getDeclaringClass());
                    oSig.setDependencyClass(imb.getDeclaringClass().getQualifiedName(), imb.getDeclaringClass());
                    oSig.setMethodSignature(imb.getMethodDeclaration().toString());
                    o.setDead(Utils.isDeadCode(node));
                    oSig.setDead(Utils.isDeadCode(node));
                    // For a direct match the inherited class is the declaring class's full
                    // qualified name, not the raw name other visitors use, so for a parameterized
                    // type the two can differ. Otherwise it is the superclass-chain result, then
                    // the interface result.
                    if (observedMatches) {
                        o.setInheritedClass(imb.getDeclaringClass().getQualifiedName());
                    } else if (inheritedMatches){
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }

                    // The same cut as for super constructor calls, applied to both occurrences:
                    // under 62 characters kept whole, otherwise the first 60.
                    if (node.toString().length() < 62) {
                        o.setSource(node.toString());
                        oSig.setSource(node.toString());
                    } else {
                        o.setSource(node.toString().substring(0, 60));
                        oSig.setSource(node.toString().substring(0, 60));
                    }

                    //always create new instance occurrence implicit new type
                    reporting.addOccurrence(o);

                    // and create new occurrence from type given signature
                    //only create new instance occurrence for types from needle
                    if (observedMatches) {
                        reporting.addOccurrence(oSig);
                    }

                    // This log line is written for every match, including those found only through
                    // inheritance or interfaces where no signature occurrence was added.
                    LivitrinLogger.log(o.getPath() + " (class instance instantiation) " + imb.getDeclaringClass().getQualifiedName());
                    //only first one
                    throw new OneIsEnoughException();
                }
            }
            catch (OneIsEnoughException x1 ) {

            }
            catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

                LivitrinLogger.log("ERROR: " + o.getPath() + " (class instance instantiation) " + e1.getMessage());
            }
        }

        // Returning true continues into the arguments and any anonymous class body, so calls and
        // creations inside them are reported on their own.
        return true;
    }

    /**
     * Reports a try statement once if any of its catch clauses catches a matching exception type.
     * The occurrence is placed at the try, and its source is the text of the whole try statement.
     */
    public boolean visit(TryStatement node) {
        // save a reference to trystatement node for the occurrence for grouping purposes
        watchMeTry = node;

        try {
            // just 1 occurrence if needed
            for (Object cco : node.catchClauses()) {
                // Catch clauses are examined in declaration order. The first matching one supplies
                // the recorded type, and the throw at its end skips the remaining clauses. A try
                // with no catch clauses, such as try-finally alone, records nothing.
                CatchClause cc = (CatchClause) cco;

                SingleVariableDeclaration svd = cc.getException();
                // A null variable binding makes the next call throw, and the outer catch files an
                // error for the whole statement.
                IVariableBinding ifb = svd.resolveBinding();
                ITypeBinding ittp = ifb.getType();

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp) ;
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                if (observedMatches || inheritedMatches || implementsMatches) {

                        int position = node.getStartPosition();
                        Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                        o.setOccurrenceType(SyntacticPrimitive.JDA_CATCH_VARIABLE_DECLARATION.getText());
                        o.setDependencyClass(ittp.getQualifiedName(), ittp);
                        o.setDead(Utils.isDeadCode(node));
                        if (observedMatches) {
                            o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                        } else if (inheritedMatches){
                            o.setInheritedClass(inheritanceClass);
                        } else {
                            o.setInheritedClass(implementsInterface);
                        }
                        o.setSource(node.toString());
                        reporting.addOccurrence(o);

                        throw new OneIsEnoughException(); // one is enough, otherwise same class will produce several occurrences
                }
            }
        }
        catch(OneIsEnoughException x1) {
            //do nothing and continue normal execution
        }
        catch (Exception e1) {
            int position = node.getStartPosition();
            Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
            o.setOccurrenceType(SyntacticPrimitive.JDA_CATCH_VARIABLE_DECLARATION.getText());
            o.setError(true);
            o.setErrorMessage(e1.getMessage());
            reporting.addOccurrence(o);
        }

        return true;
    }

    /**
     * Checks each type declaration, including member types reached as the walk continues into
     * bodies, and records one type-declaration occurrence when the declared type or its supertypes
     * match.
     */
    public boolean visit(TypeDeclaration node) {
        try {
            // The declared type's own binding is tested. The direct test passes only when its name
            // starts with a needle and Utils does not consider it declared in the sources. A
            // project class extending a needle class is found through the superclass chain
            // instead.
            ITypeBinding ittp = node.resolveBinding();

            String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

            String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

            boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp) ;
            boolean inheritedMatches = inheritanceClass.length() > 0 ;
            boolean implementsMatches = implementsInterface.length() > 0 ;

            if (observedMatches || inheritedMatches || implementsMatches) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                o.setOccurrenceType(SyntacticPrimitive.JDA_TYPE_DECLARATION.getText());
                o.setDependencyClass(ittp.getQualifiedName(), ittp);
                o.setDead(Utils.isDeadCode(node));
                if (observedMatches) {
                    o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                } else if (inheritedMatches){
                    o.setInheritedClass(inheritanceClass);
                } else {
                    o.setInheritedClass(implementsInterface);
                }

                // Only a short prefix of the declaration text is kept, because node.toString()
                // prints the entire class body. Text under 22 characters is stored whole,
                // otherwise the first 20 characters.
                if (node.toString().length() < 22) {
                    o.setSource(node.toString());
                } else {
                    o.setSource(node.toString().substring(0, 20));
                }
                reporting.addOccurrence(o);

                // a class might extend & implement several matching types, one occurrence is enough
                throw new OneIsEnoughException();
            }
        }
        catch (OneIsEnoughException x1 ) {

        }
        catch (Throwable t) {
            // This catch takes Throwable, unlike the other visitors, so errors as well as
            // exceptions raised while resolving are recorded as error occurrences instead of
            // ending the traversal.
            int position = node.getStartPosition();
            Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
            o.setOccurrenceType(SyntacticPrimitive.JDA_TYPE_DECLARATION.getText());
            o.setError(true);
            o.setErrorMessage(t.getMessage());
            reporting.addOccurrence(o);
        }

        return true;
    }

    /**
     * Handles explicit field access expressions such as this.x or getFoo().x. It matches on the
     * class that declares the field, not on the field's type.
     */
    public boolean visit(FieldAccess node) {
        watchMeFieldAccess = node;

        if ((flags & SyntacticPrimitive.JDA_FIELD_ACCESS.getCode())
                == SyntacticPrimitive.JDA_FIELD_ACCESS.getCode()) {
            try {
                // A null field binding makes the first dereference below throw, and the catch
                // turns that into an error occurrence. The conditions are evaluated left to right
                // and stop at the first false one.
                IVariableBinding ifb = node.resolveFieldBinding();

                if (ifb.getDeclaringClass() != null // may not be known for primitive arrays
                        && ifb.getDeclaringClass().getQualifiedName() != null
                        && Utils.startsWithAny(ifb.getDeclaringClass().getQualifiedName(), needlePrefix)
                        && ! Utils.isTypeDeclaredInSources(ifb)) {

                    int position = node.getStartPosition();
                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                    o.setOccurrenceType(SyntacticPrimitive.JDA_FIELD_ACCESS.getText());
                    // Because the declaring class is recorded, reading an inherited field through
                    // a project subclass still reports the library class that declares the field.
                    o.setDependencyClass(ifb.getDeclaringClass().getQualifiedName(), ifb.getDeclaringClass());
                    o.setInheritedClass(ifb.getDeclaringClass().getQualifiedName() + "." + node.getName().toString());
                    o.setDead(Utils.isDeadCode(node));
                    // Stores the receiver's resolved qualified name. It can differ from the
                    // declaring class when the field is inherited, for example a subclass receiver
                    // reading a field declared in its superclass.
                    Expression exp = node.getExpression();
                    String expressionName = "";
                    if (exp != null) {
                        expressionName = exp.resolveTypeBinding().getQualifiedName();
                    }
                    o.setExpressionType(expressionName);
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);
                }
            } catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_FIELD_ACCESS.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

            }

        }

        return true;
    }

    /**
     * Each call is examined in two independent try blocks: once for the class declaring the
     * invoked method and once for its return type. One call can therefore produce both a
     * method-invocation and an expression-evaluation occurrence, and a failure in the first block
     * does not stop the second.
     */
    public boolean visit(MethodInvocation node) {
        watchMeMethodInvocation = node;

        // The position is read before any binding work, so both error paths can still place their
        // occurrence.
        int position = node.getStartPosition();

        try {
            IMethodBinding imb = node.resolveMethodBinding();

            if (imb != null) {

                // Whatever the needle test decides, the jar that provides the method's
                // declaration, when Utils finds one, is passed to reporting.addOrIncrement under
                // the method-invocation primitive.
                LogicalPhysicalProject lpp = Utils.getJarDependencyOfMethodDeclaration(imb);

                if (lpp != null) {
                    reporting.addOrIncrement(lpp, SyntacticPrimitive.JDA_METHOD_INVOCATION);
                }

                // Example with the needle prefix com.vaadin.: a call to a method declared in
                // com.vaadin.ui.Button that returns java.lang.String matches here through its
                // declaring class. The second block does not match, because String has no needle
                // prefix.
                if (Utils.startsWithAny(imb.getDeclaringClass().getQualifiedName(), needlePrefix) && ! Utils.isTypeDeclaredInSources(imb)) {

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_METHOD_INVOCATION.getText());

                    o.setDependencyClass(imb.getDeclaringClass().getQualifiedName(), imb.getDeclaringClass());

                    o.setMethodSignature(imb.getMethodDeclaration().toString());
                    o.setDead(Utils.isDeadCode(node));
                    // An unqualified call such as foo() has no expression, so the expression type
                    // stays empty. Otherwise the receiver's resolved type name is stored.
                    Expression exp = node.getExpression();
                    String expressionName = "";
                    if (exp != null) {
                        expressionName = exp.resolveTypeBinding().getQualifiedName();
                    }
                    o.setExpressionType(expressionName);
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);
                    LivitrinLogger.log(o.getPath() + " (method invoc) " + imb.getDeclaringClass().getQualifiedName());
                }
            }
        }
        catch (Exception e1) {
            Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
            o.setOccurrenceType(SyntacticPrimitive.JDA_METHOD_INVOCATION.getText());
            o.setError(true);
            o.setErrorMessage(e1.getMessage());
            reporting.addOccurrence(o);

            LivitrinLogger.log("ERROR:"+o.getPath() + " (method invoc) " + e1.getMessage());

        }

        try {

            // The binding is resolved again because this block does not depend on the first one
            // having succeeded.
            IMethodBinding imb = node.resolveMethodBinding();

            if (imb != null) {

                // The jar that owns the return type, if any, is counted under the
                // expression-evaluation primitive.
                LogicalPhysicalProject lpp = Utils.getJarDependencyOfReturnType(imb);

                if (lpp != null) {
                    reporting.addOrIncrement(lpp, SyntacticPrimitive.JDA_EXPRESSION_EVALUATION);
                }

                // The match is decided by the return type's name, while the sources test is still
                // given the method binding.
                if (Utils.startsWithAny(imb.getReturnType().getQualifiedName(), needlePrefix) && ! Utils.isTypeDeclaredInSources(imb)) {

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_EXPRESSION_EVALUATION.getText());

                    o.setDependencyClass(imb.getReturnType().getQualifiedName(), imb.getReturnType());

                    o.setDead(Utils.isDeadCode(node));
                    Expression exp = node.getExpression();
                    String expressionName = "";
                    if (exp != null) {
                        expressionName = exp.resolveTypeBinding().getQualifiedName();
                    }
                    o.setExpressionType(expressionName);
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);

                }
            }
        }
        catch (Exception e1) {
            Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
            o.setOccurrenceType(SyntacticPrimitive.JDA_EXPRESSION_EVALUATION.getText());
            o.setError(true);
            o.setErrorMessage(e1.getMessage());
            reporting.addOccurrence(o);
        }

        // Returning true visits the receiver and the arguments, so in a chain a().b() each
        // invocation is handled separately.
        return true;
    }

    /**
     * Mirrors visit(MethodInvocation) for super.m() calls, with the same two independent checks on
     * the declaring class and on the return type.
     */
    public boolean visit(SuperMethodInvocation node) {
        watchMeSuperMethodInvocation = node;

        int position = node.getStartPosition();

        try {
            IMethodBinding imb = node.resolveMethodBinding();

            if (imb != null) {

                LogicalPhysicalProject lpp = Utils.getJarDependencyOfMethodDeclaration(imb);

                if (lpp != null) {
                    reporting.addOrIncrement(lpp, SyntacticPrimitive.JDA_METHOD_INVOCATION);
                }

                if (Utils.startsWithAny(imb.getDeclaringClass().getQualifiedName(), needlePrefix) && ! Utils.isTypeDeclaredInSources(imb)) {

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_METHOD_INVOCATION.getText());

                    o.setDependencyClass(imb.getDeclaringClass().getQualifiedName(), imb.getDeclaringClass());

                    o.setMethodSignature(imb.getMethodDeclaration().toString());
                    o.setDead(Utils.isDeadCode(node));
                    // A super call has no receiver expression, so the expression type recorded is
                    // the invocation's own resolved type, which is the method's return type.
                    String expressionName = node.resolveTypeBinding().getQualifiedName();
                    o.setExpressionType(expressionName);
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);
                    LivitrinLogger.log(o.getPath() + " (method invoc) " + imb.getDeclaringClass().getQualifiedName());
                }
            }
        }
        catch (Exception e1) {
            Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
            o.setOccurrenceType(SyntacticPrimitive.JDA_METHOD_INVOCATION.getText());
            o.setError(true);
            o.setErrorMessage(e1.getMessage());
            reporting.addOccurrence(o);

            LivitrinLogger.log("ERROR:"+o.getPath() + " (method invoc) " + e1.getMessage());

        }

        try {

            // Resolved again so that this check still runs when the first block failed.
            IMethodBinding imb = node.resolveMethodBinding();

            if (imb != null) {

                LogicalPhysicalProject lpp = Utils.getJarDependencyOfReturnType(imb);

                if (lpp != null) {
                    reporting.addOrIncrement(lpp, SyntacticPrimitive.JDA_EXPRESSION_EVALUATION);
                }

                if (Utils.startsWithAny(imb.getReturnType().getQualifiedName(), needlePrefix) && ! Utils.isTypeDeclaredInSources(imb)) {

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_EXPRESSION_EVALUATION.getText());

                    o.setDependencyClass(imb.getReturnType().getQualifiedName(), imb.getReturnType());

                    o.setDead(Utils.isDeadCode(node));
                    String expressionName = node.resolveTypeBinding().getQualifiedName();
                    o.setExpressionType(expressionName);
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);

                }
            }
        }
        catch (Exception e1) {
            Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
            o.setOccurrenceType(SyntacticPrimitive.JDA_EXPRESSION_EVALUATION.getText());
            o.setError(true);
            o.setErrorMessage(e1.getMessage());
            reporting.addOccurrence(o);
        }

        return true;
    }

    public boolean visit(NormalAnnotation node) {

        return visitAnnotation(node);

    }

    public boolean visit(MarkerAnnotation node) {

        return visitAnnotation(node);

    }

    public boolean visit(SingleMemberAnnotation node) {

        return visitAnnotation(node);

    }

    /**
     * Counts the annotation's jar dependency and flags design-root classes. For Autowired or
     * SpringView annotations it inspects the annotated constructor, field or type and records
     * Spring injection or view occurrences.
     */
    public boolean visitAnnotation(Annotation node) {

        try {

            LogicalPhysicalProject lpp = Utils.getJarDependencyOfAnnotation(node.resolveAnnotationBinding());

            if (lpp != null) {
                reporting.addOrIncrement(lpp, SyntacticPrimitive.JDA_MARKER_ANNOTATION);
            }

            // A null annotation binding makes this line throw, and the catch at the end records an
            // error occurrence.
            String annotationFullyQualifiedName = node.resolveAnnotationBinding().getAnnotationType().getQualifiedName();

            // Only sets the flag. An annotation on a class is visited before that class's body, so
            // the class's field declarations later see the flag as true.
            if (DESIGN_ANNOTATION.equals(annotationFullyQualifiedName)) {
                isDesignClass = true;
            }

            //spring autowired stuff

            boolean itsAutowired = false;

            // These locals describe what the annotation is attached to. The branches below fill
            // them in, and they drive the three independent reporting blocks that follow.
            boolean itsModifyingAMethod = false;
            boolean thatMethodIsAConstructor = false;

            boolean itsModifyingAField = false;

            boolean itsModifyingAType = false;

            MethodDeclaration md = null;
            FieldDeclaration fd = null;
            TypeDeclaration td = null;


            // annotation is autowired
            if (AUTOWIRED_ANNOTATION.equals(annotationFullyQualifiedName)) {

                // Autowired on a method that is not a constructor sets only itsAutowired and
                // itsModifyingAMethod. No reporting block accepts that combination, so such
                // methods record nothing beyond the jar count.
                itsAutowired = true;

                // annotation on a method declaration
                if (node.getParent() instanceof MethodDeclaration) {
                    itsModifyingAMethod = true;
                    md = ((MethodDeclaration) node.getParent());

                    // method declaration is a constructor
                    if ( md.isConstructor()) {
                        thatMethodIsAConstructor = true;
                        // Stores the constructor's declaring class name in the instance field
                        // mdqn.
                        mdqn = md.resolveBinding().getDeclaringClass().getQualifiedName();
                    }
                }

                // annotation on a field declaration
                if (node.getParent() instanceof FieldDeclaration) {
                    itsModifyingAField = true;
                    fd = ((FieldDeclaration) node.getParent());
                    // For a field, mdqn receives the field's declared type name instead.
                    mdqn = fd.getType().resolveBinding().getQualifiedName();
                }
            }
            else if (  SPRINGVIEW_ANNOTATION.equals(annotationFullyQualifiedName)) {

                // itsAutowired is reused for SpringView so that the type block below, which
                // requires it, can run.
                itsAutowired = true;
                if (node.getParent() instanceof TypeDeclaration) {
                    itsModifyingAType = true;
                    td = (TypeDeclaration) node.getParent();
                } else {
                    //unexpected parent, report it anyway
                    int position = node.getStartPosition();
                    // An unexpected target still yields a view occurrence. Its dependency class
                    // holds an error text naming the parent node's class, with a null binding, and
                    // its source is the parent's text.
                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                    o.setOccurrenceType(SyntacticPrimitive.SPRING_VIEW.getText());
                    o.setDependencyClass("ERROR ERROR: found springview_annotation but can't connnect to parent which is of class " + node.getParent().getClass().getName(), null);
                    o.setSource(node.getParent().toString());
                    reporting.addOccurrence(o);
                }

            }

            //we have stuff to work with
            if (itsAutowired && itsModifyingAMethod && thatMethodIsAConstructor) {
                // Every constructor parameter is checked, and each matching parameter gets its own
                // occurrence at the annotation's offset. Unlike most visitors, there is no stop
                // after the first match.
                List constructorParameters = md.parameters();

                for (Object obb : constructorParameters) {

                    SingleVariableDeclaration svd = (SingleVariableDeclaration) obb;

                    Type t = svd.getType();

                    ITypeBinding ittp = t.resolveBinding();

                    String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                    String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                    // Here the sources test applies to the combined condition, not just to the
                    // direct match. A parameter type declared in the project's sources is skipped
                    // even when it extends or implements a needle type. For a direct match the
                    // inherited class is the full qualified name.
                    boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) ;
                    boolean inheritedMatches = inheritanceClass.length() > 0 ;
                    boolean implementsMatches = implementsInterface.length() > 0 ;

                    // matching class found in constructor
                    if ( (observedMatches  || inheritedMatches || implementsMatches) && ! Utils.isTypeDeclaredInSources(ittp)) {


                        int position = node.getStartPosition();
                        Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                        o.setOccurrenceType(SyntacticPrimitive.SPRING_CONSTRUCTOR_INJECTION.getText());
                        o.setDependencyClass(ittp.getQualifiedName(), ittp);
                        o.setDead(Utils.isDeadCode(node));

                        if (observedMatches) {
                            o.setInheritedClass(ittp.getQualifiedName());
                        } else if (inheritedMatches) {
                            o.setInheritedClass(inheritanceClass);
                        } else {
                            o.setInheritedClass(implementsInterface);
                        }

                        o.setSource(node.getParent().toString());
                        reporting.addOccurrence(o);

                    }
                }
            }

            // A field declaration with several variables, such as @Autowired Foo a, b, gives one
            // occurrence, because only its declared type is tested.
            if (itsAutowired && itsModifyingAField) {

                Type t = fd.getType();
                ITypeBinding ittp = t.resolveBinding();

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) ;
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                // Same combined sources test as for constructor parameters: a field type declared
                // in the sources never matches, whichever of the three tests passed.
                if ( ( observedMatches || inheritedMatches || implementsMatches ) && ! Utils.isTypeDeclaredInSources(ittp)) {

                    int position = node.getStartPosition();
                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.SPRING_FIELD_INJECTION.getText());
                    o.setDependencyClass(ittp.getQualifiedName(), ittp);
                    o.setDead(Utils.isDeadCode(node));

                    if (observedMatches) {
                        o.setInheritedClass(ittp.getQualifiedName());
                    } else if (inheritedMatches) {
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }

                    o.setSource(node.getParent().toString());
                    reporting.addOccurrence(o);
                }
            }

            // The annotated type itself is tested, and only the direct match excludes types
            // declared in the sources. A project view class extending a needle class therefore
            // qualifies through inheritance.
            if (itsAutowired && itsModifyingAType) {
                ITypeBinding tittp = td.resolveBinding();

                String inheritanceClass = Utils.findNeedleInHierarchy(tittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(tittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(tittp.getQualifiedName(), needlePrefix)  & ! Utils.isTypeDeclaredInSources(tittp) ;
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                if ( observedMatches || inheritedMatches || implementsMatches  ) {

                    int position = node.getStartPosition();
                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.SPRING_VIEW.getText());
                    o.setDependencyClass(tittp.getQualifiedName(), tittp);
                    o.setDead(Utils.isDeadCode(node));
                    if (observedMatches) {
                        o.setInheritedClass(tittp.getQualifiedName());
                    } else if (inheritedMatches) {
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }

                    o.setSource(node.getParent().toString());
                    reporting.addOccurrence(o);
                }
            }

        }
        catch (Exception e1) {

            int position = node.getStartPosition();
            Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
            // Errors anywhere in this method are filed under the constructor-injection primitive,
            // whichever annotation caused them.
            o.setOccurrenceType(SyntacticPrimitive.SPRING_CONSTRUCTOR_INJECTION.getText());
            o.setError(true);
            o.setErrorMessage(e1.getMessage());
            reporting.addOccurrence(o);

            LivitrinLogger.log("ERROR:"+o.getPath() + " (annotat) " + e1.getMessage());

        }

        // Returning true continues into the annotation's values, so annotations nested as values
        // also reach this method.
        return true;

    }

    /**
     * Records non-constant static fields once per declaration offset. In design-root classes it
     * also records non-static fields whose type matches the needles, filed as instance creations.
     */
    @Override
    public boolean visit(FieldDeclaration node) {
        // Tests the static bit of the declaration's modifier flags.
        if (Modifier.isStatic(node.getModifiers())) {
            boolean isCompileTimeConstant = false;
            // The declaration counts as constant if any one fragment has a compile-time constant
            // value. static final int A = 1 is skipped and static List<X> L = new ArrayList<>() is
            // recorded. static final int A = 1, B = f() is skipped as a whole, because A is
            // constant.
            for (Object fragment : node.fragments()) {
                if (!(fragment instanceof VariableDeclarationFragment)) {
                    continue;
                }

                VariableDeclarationFragment varFragment = (VariableDeclarationFragment)fragment;

                if (varFragment.resolveBinding() != null && varFragment.resolveBinding().getConstantValue() != null) {
                    isCompileTimeConstant = true;
                    break;
                }
            }
            if (!isCompileTimeConstant) {
                int position = node.getStartPosition();

                // drop out if already recorded at this position
                if (recordedStaticPositions.contains(position)) {
                    // An offset that is already recorded returns early, but the walk still enters
                    // the declaration.
                    return super.visit(node);
                }

                // The static-field occurrence carries only its type and its location; no
                // dependency class or source is set.
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                o.setOccurrenceType(SyntacticPrimitive.JDA_STATIC_FIELD.getText());

                reporting.addOccurrence(o);
                recordedStaticPositions.add(position);
            }
        } else if (isDesignClass && ((flags & SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode()) == SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getCode())) {
            // Non-static fields are checked only after a DesignRoot annotation has been seen and
            // when all class-instance-creation bits are set. The occurrence reuses that primitive.
            try {
                // non-static field in a design root class
                ITypeBinding ittp = node.getType().resolveBinding();

                if (ittp == null) {
                    throw new RuntimeException("Failed to get declaring class from field binding");
                }

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp) ;
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                // There is no stop exception here, because one declaration has one declared type
                // and so yields at most one occurrence.
                if (observedMatches || inheritedMatches || implementsMatches) {

                    int position = node.getStartPosition();

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getText());
                    o.setDependencyClass(ittp.getQualifiedName(), ittp);
                    o.setDead(Utils.isDeadCode(node));
                    if (observedMatches) {
                        o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                    } else if (inheritedMatches) {
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }

                    o.setSource(node.toString());
                    reporting.addOccurrence(o);

                }
            } catch (Exception e1) {
                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);
            }
        }

        return super.visit(node);
    }

    /**
     * Records a cast whose target type matches the needles, using the same three tests and the
     * same priority for the inherited class.
     */
    @Override
    public boolean visit(CastExpression node) {

        if ((flags & SyntacticPrimitive.JDA_CAST_EXPRESSION.getCode()) == SyntacticPrimitive.JDA_CAST_EXPRESSION
                .getCode()) {
            try {
                // Only the cast's target type is examined, not the type of the operand being cast.
                ITypeBinding ittp = node.getType().resolveBinding();

                if (ittp == null) {
                    throw new RuntimeException("Failed to get declaring class from constructor binding");
                }

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp);
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                if (observedMatches || inheritedMatches || implementsMatches) {

                    int position = node.getStartPosition();

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_CAST_EXPRESSION.getText());
                    o.setDependencyClass(ittp.getQualifiedName(), ittp);
                    o.setDead(Utils.isDeadCode(node));
                    if (observedMatches) {
                        o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                    } else if (inheritedMatches) {
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);

                    // No loop surrounds this check, so the throw only skips to the end of the try.
                    // One occurrence per cast follows from the method's structure.
                    throw new OneIsEnoughException();
                }
            } catch (OneIsEnoughException x1) {

            } catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_CAST_EXPRESSION.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

            }

        }

        // super.visit keeps the walk going into the operand, so casts nested inside it are
        // reported as well.
        return super.visit(node);
    }

    /**
     * Records a local variable declaration statement whose declared type matches. It does so once
     * per statement however many variables it declares, so Foo a, b yields one occurrence.
     */
    @Override
    public boolean visit(VariableDeclarationStatement node) {

        if ((flags & SyntacticPrimitive.JDA_LOCAL_VAR.getCode()) == SyntacticPrimitive.JDA_LOCAL_VAR.getCode()) {
            try {
                // The type node is written once for the whole statement, so every variable in it
                // shares this binding.
                ITypeBinding ittp = node.getType().resolveBinding();

                if (ittp == null) {
                    throw new RuntimeException("Failed to get declaring class from variable declaration");
                }

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp);
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                if (observedMatches || inheritedMatches || implementsMatches) {

                    int position = node.getStartPosition();

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_LOCAL_VAR.getText());
                    o.setDependencyClass(ittp.getQualifiedName(), ittp);
                    o.setDead(Utils.isDeadCode(node));
                    if (observedMatches) {
                        o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                    } else if (inheritedMatches) {
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);

                    throw new OneIsEnoughException();
                }
            } catch (OneIsEnoughException x1) {

            } catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_LOCAL_VAR.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

            }

        }
        return super.visit(node);
    }

    /**
     * Records an instanceof test whose right-hand type matches. The left operand's type is not
     * considered.
     */
    @Override
    public boolean visit(InstanceofExpression node) {

        if ((flags & SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION.getCode()) == SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION.getCode()) {
            try {
                ITypeBinding ittp = node.getRightOperand().resolveBinding();

                if (ittp == null) {
                    throw new RuntimeException("Failed to get declaring class for an instanceof expression");
                }

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp);
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                if (observedMatches || inheritedMatches || implementsMatches) {

                    int position = node.getStartPosition();

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION.getText());
                    o.setDependencyClass(ittp.getQualifiedName(), ittp);
                    o.setDead(Utils.isDeadCode(node));
                    if (observedMatches) {
                        o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                    } else if (inheritedMatches) {
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);

                    throw new OneIsEnoughException();
                }
            } catch (OneIsEnoughException x1) {

            } catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

            }
        }

        return super.visit(node);
    }

    /**
     * Records a method whose declared return type matches. Constructors are excluded because they
     * have no return type node, and getReturnType2 returns null for them.
     */
    @Override
    public boolean visit(MethodDeclaration node) {

        if ((flags & SyntacticPrimitive.JDA_METHOD_RETURN_TYPE.getCode()) == SyntacticPrimitive.JDA_METHOD_RETURN_TYPE.getCode() && !node.isConstructor()) {
            try {
                // For a generic return type such as List<Foo>, the argument Foo is picked up
                // separately by visit(ParameterizedType) when that flag is set, because the walk
                // continues into the return type.
                ITypeBinding ittp = node.getReturnType2().resolveBinding();

                if (ittp == null) {
                    throw new RuntimeException("Failed to get declaring class for a method return type");
                }

                String inheritanceClass = Utils.findNeedleInHierarchy(ittp, needlePrefix);

                String implementsInterface = Utils.findNeedleInInterfaces(ittp, needlePrefix);

                boolean observedMatches = Utils.startsWithAny(ittp.getQualifiedName(), needlePrefix) & ! Utils.isTypeDeclaredInSources(ittp);
                boolean inheritedMatches = inheritanceClass.length() > 0 ;
                boolean implementsMatches = implementsInterface.length() > 0 ;

                if (observedMatches || inheritedMatches || implementsMatches) {

                    int position = node.getStartPosition();

                    Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

                    o.setOccurrenceType(SyntacticPrimitive.JDA_METHOD_RETURN_TYPE.getText());
                    o.setDependencyClass(ittp.getQualifiedName(), ittp);
                    o.setDead(Utils.isDeadCode(node));
                    if (observedMatches) {
                        o.setInheritedClass(Utils.getRawQualifiedName(ittp));
                    } else if (inheritedMatches) {
                        o.setInheritedClass(inheritanceClass);
                    } else {
                        o.setInheritedClass(implementsInterface);
                    }
                    o.setSource(node.toString());
                    reporting.addOccurrence(o);

                    throw new OneIsEnoughException();
                }
            } catch (OneIsEnoughException x1) {

            } catch (Exception e1) {

                int position = node.getStartPosition();
                Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);
                o.setOccurrenceType(SyntacticPrimitive.JDA_METHOD_RETURN_TYPE.getText());
                o.setError(true);
                o.setErrorMessage(e1.getMessage());
                reporting.addOccurrence(o);

            }
        }
        // Returning the default continues into parameters and body, where local variables, casts
        // and calls are reported by their own visitors.
        return super.visit(node);
    }

    /**
     * Records static initializer blocks once per start offset, using the set it shares with static
     * fields. Instance initializers record nothing.
     */
    @Override
    public boolean visit(Initializer node) {
        // static initializer blocks are recorded once per position, tracked in a Set

        int position = node.getStartPosition();

        //no doubles please
        if (recordedStaticPositions.contains(position)) {
            return super.visit(node);
        }

        Occurrence o = Occurrence.createGenericOccurrence(physical, unit, position);

        // Only static blocks are added and stored in the shared position set. An instance
        // initializer's offset stays unrecorded, so it is checked again on any later visit.
        if (Modifier.isStatic(node.getModifiers())) {
            o.setOccurrenceType(SyntacticPrimitive.JDA_STATIC_INITIALIZER.getText());

            reporting.addOccurrence(o);
            recordedStaticPositions.add(position);
        }
        // Returning the default continues into the block's statements, where calls and creations
        // are reported by their own visitors.
        return super.visit(node);
    }

}
