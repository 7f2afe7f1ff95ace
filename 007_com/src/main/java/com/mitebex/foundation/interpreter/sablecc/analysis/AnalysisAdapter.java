/*
 * Serves as a do-nothing visitor base for the interpreter's syntax tree: every caseX method hands
 * its node straight to defaultCase, whose body is empty, so a subclass overrides only the node and
 * token types it handles and the rest are ignored. Alongside the dispatch, the class keeps two
 * independent per-node value tables, in and out, created only on the first set call for each;
 * until then the getters return null. Storing null for a node deletes its entry. The static
 * removeAfterPut flag makes every store delete the entry again at once, so later lookups return
 * null.
 */
package com.mitebex.foundation.interpreter.sablecc.analysis;

import com.mitebex.foundation.interpreter.sablecc.node.AAndOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AAssignStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ABlanklineStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ABooleanEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.ABooleanValue;
import com.mitebex.foundation.interpreter.sablecc.node.ACallStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ACommentStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AConcaFactor;
import com.mitebex.foundation.interpreter.sablecc.node.ADivFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AElseStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AElseifStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEmptyEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.AEndforStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEndifStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEndwhileStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AEvaluationValue;
import com.mitebex.foundation.interpreter.sablecc.node.AExitStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AExpressionValue;
import com.mitebex.foundation.interpreter.sablecc.node.AFactorOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AFalseBooleanLiteral;
import com.mitebex.foundation.interpreter.sablecc.node.AFloatValue;
import com.mitebex.foundation.interpreter.sablecc.node.AForStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AFormatStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AGosubStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AGreaterThanFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AGreaterThanOrEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AIdenCallparm;
import com.mitebex.foundation.interpreter.sablecc.node.AIdentifierValue;
import com.mitebex.foundation.interpreter.sablecc.node.AIfStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AImportStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AIteratorIterator;
import com.mitebex.foundation.interpreter.sablecc.node.ALabelStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ALessThanFactor;
import com.mitebex.foundation.interpreter.sablecc.node.ALessThanOrEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AMethodStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AMinusOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AModFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AMultFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AMultiargArguments;
import com.mitebex.foundation.interpreter.sablecc.node.ANewStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ANotEqualFactor;
import com.mitebex.foundation.interpreter.sablecc.node.ANotOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.ANumberValue;
import com.mitebex.foundation.interpreter.sablecc.node.AObjectArgvalue;
import com.mitebex.foundation.interpreter.sablecc.node.AOexistsEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.AOperationExpressionExpressionList;
import com.mitebex.foundation.interpreter.sablecc.node.AOprintStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AOrOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.AOsubroutineMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.AOvarofunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.AOvarsfunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.APlusOperationList;
import com.mitebex.foundation.interpreter.sablecc.node.APrintStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AReturnStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ASexistsEvaluation;
import com.mitebex.foundation.interpreter.sablecc.node.ASimpleargArguments;
import com.mitebex.foundation.interpreter.sablecc.node.ASleepStatement;
import com.mitebex.foundation.interpreter.sablecc.node.ASsubroutineMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.AStringValue;
import com.mitebex.foundation.interpreter.sablecc.node.ASvarofunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.ASvarsfunctionMethodcall;
import com.mitebex.foundation.interpreter.sablecc.node.ATrueBooleanLiteral;
import com.mitebex.foundation.interpreter.sablecc.node.AUntilStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AValueArgvalue;
import com.mitebex.foundation.interpreter.sablecc.node.AValueFactor;
import com.mitebex.foundation.interpreter.sablecc.node.AVarCallparm;
import com.mitebex.foundation.interpreter.sablecc.node.AVariableValue;
import com.mitebex.foundation.interpreter.sablecc.node.AWaitStatement;
import com.mitebex.foundation.interpreter.sablecc.node.AWhileStatement;
import com.mitebex.foundation.interpreter.sablecc.node.EOF;
import com.mitebex.foundation.interpreter.sablecc.node.Node;
import com.mitebex.foundation.interpreter.sablecc.node.Start;
import com.mitebex.foundation.interpreter.sablecc.node.TAnd;
import com.mitebex.foundation.interpreter.sablecc.node.TAssign;
import com.mitebex.foundation.interpreter.sablecc.node.TBlank;
import com.mitebex.foundation.interpreter.sablecc.node.TBlankline;
import com.mitebex.foundation.interpreter.sablecc.node.TBoolean;
import com.mitebex.foundation.interpreter.sablecc.node.TCall;
import com.mitebex.foundation.interpreter.sablecc.node.TColon;
import com.mitebex.foundation.interpreter.sablecc.node.TComma;
import com.mitebex.foundation.interpreter.sablecc.node.TComment;
import com.mitebex.foundation.interpreter.sablecc.node.TConca;
import com.mitebex.foundation.interpreter.sablecc.node.TDiv;
import com.mitebex.foundation.interpreter.sablecc.node.TDot;
import com.mitebex.foundation.interpreter.sablecc.node.TDoublecolon;
import com.mitebex.foundation.interpreter.sablecc.node.TElse;
import com.mitebex.foundation.interpreter.sablecc.node.TElseif;
import com.mitebex.foundation.interpreter.sablecc.node.TEmpty;
import com.mitebex.foundation.interpreter.sablecc.node.TEndfor;
import com.mitebex.foundation.interpreter.sablecc.node.TEndif;
import com.mitebex.foundation.interpreter.sablecc.node.TEndwhile;
import com.mitebex.foundation.interpreter.sablecc.node.TEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TExists;
import com.mitebex.foundation.interpreter.sablecc.node.TExit;
import com.mitebex.foundation.interpreter.sablecc.node.TFalse;
import com.mitebex.foundation.interpreter.sablecc.node.TFloat;
import com.mitebex.foundation.interpreter.sablecc.node.TFor;
import com.mitebex.foundation.interpreter.sablecc.node.TFormat;
import com.mitebex.foundation.interpreter.sablecc.node.TGosub;
import com.mitebex.foundation.interpreter.sablecc.node.TGreaterThan;
import com.mitebex.foundation.interpreter.sablecc.node.TGreaterThanOrEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TIdentifier;
import com.mitebex.foundation.interpreter.sablecc.node.TIf;
import com.mitebex.foundation.interpreter.sablecc.node.TImport;
import com.mitebex.foundation.interpreter.sablecc.node.TLPar;
import com.mitebex.foundation.interpreter.sablecc.node.TLabel;
import com.mitebex.foundation.interpreter.sablecc.node.TLessThan;
import com.mitebex.foundation.interpreter.sablecc.node.TLessThanOrEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TMinus;
import com.mitebex.foundation.interpreter.sablecc.node.TMod;
import com.mitebex.foundation.interpreter.sablecc.node.TMult;
import com.mitebex.foundation.interpreter.sablecc.node.TNew;
import com.mitebex.foundation.interpreter.sablecc.node.TNewLine;
import com.mitebex.foundation.interpreter.sablecc.node.TNot;
import com.mitebex.foundation.interpreter.sablecc.node.TNotEqual;
import com.mitebex.foundation.interpreter.sablecc.node.TNumber;
import com.mitebex.foundation.interpreter.sablecc.node.TObjectVariable;
import com.mitebex.foundation.interpreter.sablecc.node.TOr;
import com.mitebex.foundation.interpreter.sablecc.node.TPlus;
import com.mitebex.foundation.interpreter.sablecc.node.TPrint;
import com.mitebex.foundation.interpreter.sablecc.node.TRPar;
import com.mitebex.foundation.interpreter.sablecc.node.TReturn;
import com.mitebex.foundation.interpreter.sablecc.node.TScriptVariable;
import com.mitebex.foundation.interpreter.sablecc.node.TSleep;
import com.mitebex.foundation.interpreter.sablecc.node.TString;
import com.mitebex.foundation.interpreter.sablecc.node.TTrue;
import com.mitebex.foundation.interpreter.sablecc.node.TUntil;
import com.mitebex.foundation.interpreter.sablecc.node.TWait;
import com.mitebex.foundation.interpreter.sablecc.node.TWhile;

import java.util.Hashtable;

/**
 * Implements Analysis with uniform fallbacks. Because every case method routes to defaultCase, a
 * subclass can override defaultCase alone to see every node type it has not overridden
 * individually, or override single case methods and leave the rest silent.
 */
public class AnalysisAdapter implements Analysis
{
    /**
     * Values attached by setIn, keyed by the node object. Stays null until the first setIn call,
     * which is why getIn checks for null before looking anything up.
     */
    private Hashtable in;
    /**
     * Counterpart of in for setOut and getOut. The two tables never share entries, so one node can
     * carry an in value and an out value at the same time, and clearing one leaves the other
     * untouched.
     */
    private Hashtable out;

    // When set, setIn/setOut remove the entry right after storing it
    public static boolean removeAfterPut;

    /**
     * Returns the value last stored by setIn for this node, or null when there is none. Since null
     * values are never kept in the table, a null result always means "no entry", whether the table
     * was never created, the node was never set, it was cleared with null, or removeAfterPut
     * discarded the store. Once the table exists, a null node makes Hashtable.get throw
     * NullPointerException; before that, it simply yields null.
     */
    public Object getIn(Node node)
    {
        // No table means nothing was ever stored, so answer null without allocating one just for a
        // lookup.
        if(this.in == null)
        {
            return null;
        }

        // Lookup uses the node's equals and hashCode as Hashtable does for any key.
        return this.in.get(node);
    }

    /**
     * Stores or clears the in value for a node. Example: with removeAfterPut false, setIn(n, v)
     * then getIn(n) gives v; a later setIn(n, null) removes it and getIn(n) gives null. With
     * removeAfterPut true, setIn(n, v) puts and then removes, so getIn(n) still gives null.
     */
    public void setIn(Node node, Object o)
    {
        // The table is created even when o is null, so clearing a node on a fresh adapter
        // allocates an empty table before the remove below runs.
        if(this.in == null)
        {
            // Starts with capacity 1; Hashtable grows itself as more nodes are stored.
            this.in = new Hashtable(1);
        }

        // Hashtable rejects null values, so a null o skips the put and falls through to the
        // remove, which is what turns setIn(node, null) into a delete.
        if(o != null)
        {
            this.in.put(node, o);

            // Read on every call, so changing the static flag affects the very next store on every
            // adapter instance, not only new ones.
            if(!removeAfterPut)
            {
                // Normal exit after a store; only when removeAfterPut is set does control continue
                // to the remove, undoing the put just made.
                return;
            }
        }

        // Reached for a null o or when removeAfterPut is set. Removing a key that is not present
        // just returns null in Hashtable, so clearing an unset node is harmless; a null node,
        // however, makes this throw NullPointerException.
        this.in.remove(node);
    }

    /**
     * Same lookup as getIn but against the out table: null when the table was never created, when
     * the node has no entry, or when the entry was removed.
     */
    public Object getOut(Node node)
    {
        // Mirrors getIn: no allocation just to report that nothing is stored.
        if(this.out == null)
        {
            return null;
        }

        return this.out.get(node);
    }

    /**
     * Same store-or-clear logic as setIn, applied to out. The shared removeAfterPut flag governs
     * both tables, so setting it disables retention for in and out together.
     */
    public void setOut(Node node, Object o)
    {
        // Created lazily here as well; a setOut(node, null) on a fresh adapter still allocates the
        // table.
        if(this.out == null)
        {
            this.out = new Hashtable(1);
        }

        // Null cannot be a Hashtable value, so a null o goes straight to the remove and deletes
        // any earlier out value.
        if(o != null)
        {
            this.out.put(node, o);

            // When removeAfterPut is set, control falls through and the put above is undone
            // immediately.
            if(!removeAfterPut)
            {
                return;
            }
        }

        // Reached for null o or after a discarded store; absent keys are ignored, null keys throw
        // NullPointerException.
        this.out.remove(node);
    }

    /**
     * Receives the Start node; like every case method here it only forwards, so whole-tree
     * handling belongs in a subclass override.
     */
    public void caseStart(Start node)
    {
        defaultCase(node);
    }

    /**
     * The statement cases begin here. Each receives one kind of statement node and, unless a
     * subclass overrides it, passes the same object to defaultCase without inspecting its
     * children, so nothing below it is visited by this class.
     */
    public void caseAIfStatement(AIfStatement node)
    {
        defaultCase(node);
    }

    public void caseAElseifStatement(AElseifStatement node)
    {
        defaultCase(node);
    }

    public void caseAElseStatement(AElseStatement node)
    {
        defaultCase(node);
    }

    public void caseAEndifStatement(AEndifStatement node)
    {
        defaultCase(node);
    }

    public void caseAMethodStatement(AMethodStatement node)
    {
        defaultCase(node);
    }

    public void caseAAssignStatement(AAssignStatement node)
    {
        defaultCase(node);
    }

    public void caseAGosubStatement(AGosubStatement node)
    {
        defaultCase(node);
    }

    public void caseASleepStatement(ASleepStatement node)
    {
        defaultCase(node);
    }

    public void caseAWaitStatement(AWaitStatement node)
    {
        defaultCase(node);
    }

    public void caseAUntilStatement(AUntilStatement node)
    {
        defaultCase(node);
    }

    public void caseAExitStatement(AExitStatement node)
    {
        defaultCase(node);
    }

    public void caseAReturnStatement(AReturnStatement node)
    {
        defaultCase(node);
    }

    public void caseAPrintStatement(APrintStatement node)
    {
        defaultCase(node);
    }

    public void caseAOprintStatement(AOprintStatement node)
    {
        defaultCase(node);
    }

    public void caseALabelStatement(ALabelStatement node)
    {
        defaultCase(node);
    }

    public void caseANewStatement(ANewStatement node)
    {
        defaultCase(node);
    }

    /**
     * Loop-related statement cases forward the same way; no pairing of a for with its endfor, or a
     * while with its endwhile, is checked at this level.
     */
    public void caseAForStatement(AForStatement node)
    {
        defaultCase(node);
    }

    public void caseAEndforStatement(AEndforStatement node)
    {
        defaultCase(node);
    }

    public void caseAImportStatement(AImportStatement node)
    {
        defaultCase(node);
    }

    public void caseAWhileStatement(AWhileStatement node)
    {
        defaultCase(node);
    }

    public void caseAEndwhileStatement(AEndwhileStatement node)
    {
        defaultCase(node);
    }

    public void caseACallStatement(ACallStatement node)
    {
        defaultCase(node);
    }

    public void caseAFormatStatement(AFormatStatement node)
    {
        defaultCase(node);
    }

    public void caseABlanklineStatement(ABlanklineStatement node)
    {
        defaultCase(node);
    }

    public void caseACommentStatement(ACommentStatement node)
    {
        defaultCase(node);
    }

    /**
     * Call-parameter cases; forwarding keeps the concrete node type, so a defaultCase override can
     * still tell the kinds apart with instanceof.
     */
    public void caseAIdenCallparm(AIdenCallparm node)
    {
        defaultCase(node);
    }

    public void caseAVarCallparm(AVarCallparm node)
    {
        defaultCase(node);
    }

    /**
     * Evaluation cases: four node kinds, each forwarded unchanged.
     */
    public void caseABooleanEvaluation(ABooleanEvaluation node)
    {
        defaultCase(node);
    }

    public void caseASexistsEvaluation(ASexistsEvaluation node)
    {
        defaultCase(node);
    }

    public void caseAOexistsEvaluation(AOexistsEvaluation node)
    {
        defaultCase(node);
    }

    public void caseAEmptyEvaluation(AEmptyEvaluation node)
    {
        defaultCase(node);
    }

    public void caseAIteratorIterator(AIteratorIterator node)
    {
        defaultCase(node);
    }

    /**
     * Method-call cases come in six forms, each with its own method, so a subclass may treat each
     * form differently or override defaultCase to catch them all.
     */
    public void caseASsubroutineMethodcall(ASsubroutineMethodcall node)
    {
        defaultCase(node);
    }

    public void caseASvarsfunctionMethodcall(ASvarsfunctionMethodcall node)
    {
        defaultCase(node);
    }

    public void caseAOvarsfunctionMethodcall(AOvarsfunctionMethodcall node)
    {
        defaultCase(node);
    }

    public void caseAOsubroutineMethodcall(AOsubroutineMethodcall node)
    {
        defaultCase(node);
    }

    public void caseAOvarofunctionMethodcall(AOvarofunctionMethodcall node)
    {
        defaultCase(node);
    }

    public void caseASvarofunctionMethodcall(ASvarofunctionMethodcall node)
    {
        defaultCase(node);
    }

    /**
     * Expression and operation-list cases; operands are not visited here, so any traversal of
     * sub-expressions must be written in a subclass.
     */
    public void caseAOperationExpressionExpressionList(AOperationExpressionExpressionList node)
    {
        defaultCase(node);
    }

    public void caseAFactorOperationList(AFactorOperationList node)
    {
        defaultCase(node);
    }

    public void caseAPlusOperationList(APlusOperationList node)
    {
        defaultCase(node);
    }

    public void caseAMinusOperationList(AMinusOperationList node)
    {
        defaultCase(node);
    }

    public void caseAAndOperationList(AAndOperationList node)
    {
        defaultCase(node);
    }

    public void caseAOrOperationList(AOrOperationList node)
    {
        defaultCase(node);
    }

    public void caseANotOperationList(ANotOperationList node)
    {
        defaultCase(node);
    }

    /**
     * Factor cases, from arithmetic through comparison operators; each is a separate entry point
     * that only forwards.
     */
    public void caseAValueFactor(AValueFactor node)
    {
        defaultCase(node);
    }

    public void caseADivFactor(ADivFactor node)
    {
        defaultCase(node);
    }

    public void caseAMultFactor(AMultFactor node)
    {
        defaultCase(node);
    }

    public void caseAModFactor(AModFactor node)
    {
        defaultCase(node);
    }

    public void caseAConcaFactor(AConcaFactor node)
    {
        defaultCase(node);
    }

    public void caseAEqualFactor(AEqualFactor node)
    {
        defaultCase(node);
    }

    public void caseANotEqualFactor(ANotEqualFactor node)
    {
        defaultCase(node);
    }

    public void caseAGreaterThanFactor(AGreaterThanFactor node)
    {
        defaultCase(node);
    }

    public void caseAGreaterThanOrEqualFactor(AGreaterThanOrEqualFactor node)
    {
        defaultCase(node);
    }

    public void caseALessThanFactor(ALessThanFactor node)
    {
        defaultCase(node);
    }

    public void caseALessThanOrEqualFactor(ALessThanOrEqualFactor node)
    {
        defaultCase(node);
    }

    /**
     * Argument-list cases for the single and multiple argument forms.
     */
    public void caseASimpleargArguments(ASimpleargArguments node)
    {
        defaultCase(node);
    }

    public void caseAMultiargArguments(AMultiargArguments node)
    {
        defaultCase(node);
    }

    /**
     * Value cases: one per kind of value node, all routed to the shared fallback.
     */
    public void caseABooleanValue(ABooleanValue node)
    {
        defaultCase(node);
    }

    public void caseANumberValue(ANumberValue node)
    {
        defaultCase(node);
    }

    public void caseAFloatValue(AFloatValue node)
    {
        defaultCase(node);
    }

    public void caseAVariableValue(AVariableValue node)
    {
        defaultCase(node);
    }

    public void caseAIdentifierValue(AIdentifierValue node)
    {
        defaultCase(node);
    }

    public void caseAExpressionValue(AExpressionValue node)
    {
        defaultCase(node);
    }

    public void caseAStringValue(AStringValue node)
    {
        defaultCase(node);
    }

    public void caseAEvaluationValue(AEvaluationValue node)
    {
        defaultCase(node);
    }

    /**
     * Argument-value cases for the value and object forms.
     */
    public void caseAValueArgvalue(AValueArgvalue node)
    {
        defaultCase(node);
    }

    public void caseAObjectArgvalue(AObjectArgvalue node)
    {
        defaultCase(node);
    }

    /**
     * Boolean-literal cases; the true and false forms arrive at separate methods but end up in the
     * same fallback.
     */
    public void caseATrueBooleanLiteral(ATrueBooleanLiteral node)
    {
        defaultCase(node);
    }

    public void caseAFalseBooleanLiteral(AFalseBooleanLiteral node)
    {
        defaultCase(node);
    }

    /**
     * Token cases from here to the end take leaf tokens rather than productions and follow the
     * same rule: forward to defaultCase unless overridden.
     */
    public void caseTBoolean(TBoolean node)
    {
        defaultCase(node);
    }

    public void caseTIf(TIf node)
    {
        defaultCase(node);
    }

    public void caseTElseif(TElseif node)
    {
        defaultCase(node);
    }

    public void caseTElse(TElse node)
    {
        defaultCase(node);
    }

    public void caseTEndif(TEndif node)
    {
        defaultCase(node);
    }

    public void caseTAssign(TAssign node)
    {
        defaultCase(node);
    }

    public void caseTGosub(TGosub node)
    {
        defaultCase(node);
    }

    public void caseTSleep(TSleep node)
    {
        defaultCase(node);
    }

    public void caseTWait(TWait node)
    {
        defaultCase(node);
    }

    public void caseTUntil(TUntil node)
    {
        defaultCase(node);
    }

    public void caseTExists(TExists node)
    {
        defaultCase(node);
    }

    public void caseTEmpty(TEmpty node)
    {
        defaultCase(node);
    }

    public void caseTExit(TExit node)
    {
        defaultCase(node);
    }

    public void caseTReturn(TReturn node)
    {
        defaultCase(node);
    }

    public void caseTPrint(TPrint node)
    {
        defaultCase(node);
    }

    public void caseTNew(TNew node)
    {
        defaultCase(node);
    }

    public void caseTCall(TCall node)
    {
        defaultCase(node);
    }

    public void caseTFor(TFor node)
    {
        defaultCase(node);
    }

    public void caseTEndfor(TEndfor node)
    {
        defaultCase(node);
    }

    public void caseTWhile(TWhile node)
    {
        defaultCase(node);
    }

    public void caseTEndwhile(TEndwhile node)
    {
        defaultCase(node);
    }

    public void caseTImport(TImport node)
    {
        defaultCase(node);
    }

    public void caseTFormat(TFormat node)
    {
        defaultCase(node);
    }

    /**
     * Operator tokens; overriding one of these sees only the token itself, not the operands around
     * it.
     */
    public void caseTPlus(TPlus node)
    {
        defaultCase(node);
    }

    public void caseTMinus(TMinus node)
    {
        defaultCase(node);
    }

    public void caseTMult(TMult node)
    {
        defaultCase(node);
    }

    public void caseTDiv(TDiv node)
    {
        defaultCase(node);
    }

    public void caseTMod(TMod node)
    {
        defaultCase(node);
    }

    public void caseTConca(TConca node)
    {
        defaultCase(node);
    }

    public void caseTAnd(TAnd node)
    {
        defaultCase(node);
    }

    public void caseTOr(TOr node)
    {
        defaultCase(node);
    }

    public void caseTNot(TNot node)
    {
        defaultCase(node);
    }

    public void caseTEqual(TEqual node)
    {
        defaultCase(node);
    }

    public void caseTNotEqual(TNotEqual node)
    {
        defaultCase(node);
    }

    public void caseTGreaterThan(TGreaterThan node)
    {
        defaultCase(node);
    }

    public void caseTGreaterThanOrEqual(TGreaterThanOrEqual node)
    {
        defaultCase(node);
    }

    public void caseTLessThan(TLessThan node)
    {
        defaultCase(node);
    }

    public void caseTLessThanOrEqual(TLessThanOrEqual node)
    {
        defaultCase(node);
    }

    public void caseTTrue(TTrue node)
    {
        defaultCase(node);
    }

    public void caseTFalse(TFalse node)
    {
        defaultCase(node);
    }

    /**
     * Literal-text tokens for numbers, floats, strings and identifiers, forwarded like the rest.
     */
    public void caseTNumber(TNumber node)
    {
        defaultCase(node);
    }

    public void caseTFloat(TFloat node)
    {
        defaultCase(node);
    }

    public void caseTString(TString node)
    {
        defaultCase(node);
    }

    public void caseTIdentifier(TIdentifier node)
    {
        defaultCase(node);
    }

    /**
     * Whitespace, layout and variable tokens; ignored by default because defaultCase does nothing.
     */
    public void caseTBlank(TBlank node)
    {
        defaultCase(node);
    }

    public void caseTBlankline(TBlankline node)
    {
        defaultCase(node);
    }

    public void caseTScriptVariable(TScriptVariable node)
    {
        defaultCase(node);
    }

    public void caseTObjectVariable(TObjectVariable node)
    {
        defaultCase(node);
    }

    public void caseTLabel(TLabel node)
    {
        defaultCase(node);
    }

    public void caseTComment(TComment node)
    {
        defaultCase(node);
    }

    public void caseTNewLine(TNewLine node)
    {
        defaultCase(node);
    }

    /**
     * Punctuation tokens; each has its own case method, so a subclass can react to one without
     * handling the others.
     */
    public void caseTLPar(TLPar node)
    {
        defaultCase(node);
    }

    public void caseTRPar(TRPar node)
    {
        defaultCase(node);
    }

    public void caseTComma(TComma node)
    {
        defaultCase(node);
    }

    public void caseTColon(TColon node)
    {
        defaultCase(node);
    }

    public void caseTDoublecolon(TDoublecolon node)
    {
        defaultCase(node);
    }

    public void caseTDot(TDot node)
    {
        defaultCase(node);
    }

    /**
     * End-of-input token; forwarded to defaultCase like every other node.
     */
    public void caseEOF(EOF node)
    {
        defaultCase(node);
    }

    /**
     * Common target of every case method above. The empty body means an unhandled node is dropped
     * without error or traversal. Overriding it gives one hook for all types a subclass does not
     * handle one by one, and the node argument keeps its concrete class, so instanceof tests work
     * on it.
     */
    public void defaultCase(Node node)
    {
    }
}
