/*
 * Calls NodeOperate and NodeCompare directly, with no script parsed, and checks result types and
 * edge cases: widening, numeric text, division by zero, joining with &, float remainders and text
 * case.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import org.junit.Test;

/**
 * Scripts: the operators a script expression applies to its operands, as the parse-tree
 * evaluator hands them to NodeOperate and NodeCompare.
 */
public class ScriptOperationRulesTest
{
    private final NodeOperate operate = new NodeOperate();
    private final NodeCompare compare = new NodeCompare();

    private static ScriptVariable num(Object value)
    {
        return new ScriptVariable("v", value);
    }

    /**
     * Passes true as a third argument, unlike num; the tests use these variables as text operands.
     */
    private static ScriptVariable str(String value)
    {
        return new ScriptVariable("v", value, true);
    }

    @Test
    public void arithmeticWidensToTheWiderOperandType()
    {
        assertEquals(Integer.valueOf(3), operate.operate(num(1), "+", num(2)).getValue());
        // 1 + 2L gives Long 3 and 1 + 2.5f gives Float 3.5, so the result takes the wider type.
        assertEquals(Long.valueOf(3L), operate.operate(num(1), "+", num(2L)).getValue());
        assertEquals(Float.valueOf(3.5f), operate.operate(num(1), "+", num(2.5f)).getValue());
    }

    @Test
    public void numericTextIsConvertedAndOtherTextIsRejected()
    {
        // Text "5" plus int 2 gives Long 7, not Integer 7.
        assertEquals(Long.valueOf(7L), operate.operate(str("5"), "+", num(2)).getValue());
        try
        {
            operate.operate(str("x"), "*", num(2));
            fail("a text that is no number cannot be multiplied");
        }
        catch (FailedToParseScriptException expected)
        {
            // the script line fails
        }
    }

    @Test
    public void divisionByZeroGivesZeroAndConcatenationJoinsTheTexts()
    {
        // 7 / 0 gives Integer 0 instead of throwing.
        assertEquals(Integer.valueOf(0), operate.operate(num(7), "/", num(0)).getValue());
        assertEquals("ab1", operate.operate(str("ab"), "&", num(1)).getValue());
    }

    @Test
    public void remainderKeepsTheFractionOfAFloatOperand()
    {
        // 7.5f % 2 gives Float 1.5, not an integer.
        assertEquals(Float.valueOf(1.5f), operate.operate(num(7.5f), "%", num(2)).getValue());
    }

    @Test
    public void comparisonsAcrossNumberTypesAndTextCase()
    {
        // Float 2.5 against int 2 compares as numbers; "Yes" equals "YES" regardless of case.
        assertTrue(compare.compare(num(2.5f), ">", num(2)));
        assertTrue(compare.compare(str("Yes"), "==", str("YES")));
    }
}
