/*
 * An enum of fixed message templates for the interpreter package. Each constant passes its text to
 * the private constructor, which stores it through a private setter; getLogMessage is the only
 * public way to read it. Numbered placeholders such as {0} and {1} mark where a caller's arguments
 * go, and each entry's set of indexes shows how many arguments it takes. The constants fall into
 * groups: parsing, script document checks, script objects and variables, interpreter state,
 * statement block matching, and cache and pool counts.
 */
package com.mitebex.foundation.interpreter;

/**
 * Log messages required in this package.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {
    /**
     * Constants without placeholders, like this one, are complete text and need no arguments.
     * Those with {0} expect at least one argument in index order.
     */
    INTERPRETER_INTERNAL_ERROR("Interpreter internal error"),
    PREPROCESSOR_ERROR("Pre-parsing error {0}"),
    PARSING_ERROR("Parsing error {0}"),
    EXCEPTION_THEN_RETRY("Expected exception raised {0}"),
    EXCEPTION("Exception raised {0}"),
    OPERATION_ERROR("Operation {0} is invalid"),
    EMPTY_ASSIGNEE_NAME_ERROR("Empty assignee name in the assignment statement"),
    CONTEXT_NOT_SET_ERROR("Script context is not set"),
    CONTEXT_NOT_IN_DATASTORE_ERROR("Cannot get script context from data store for none-persistance interpreter"),
    CONTEXT_SAVE_ERROR("Failed to save the script context. Exception {0}"),
    CONTEXT_RESTORE_ERROR("Failed to restore the script context. Exception {0}"),
    /**
     * The script text or name in {0} is wrapped in square brackets, so leading or trailing spaces
     * in the value stay visible in the log.
     */
    SCRIPT_RUN("Script runs [{0}]"),
    SCRIPT_NOT_SET_ERROR("Script is not set"),
    SCRIPT_EMPTY_ERROR("Empty script"),
    SCRIPT_XML_ERROR("Invalid APXML script: {0}"),
    SCRIPT_NOT_FOUND_ERROR("Unknown script {0}"),
    SCRIPT_EMPTY_NAME_ERROR("Empty script name"),
    SCRIPT_SET_TWICE_ERROR("Script already defined. Can only be set once"),
    SCRIPT_FAIL_TO_READ_ERROR("Failed to read script document from file. Exception {0}"),
    SCRIPT_MISSING_ID_ERROR("Script document is missing identification id."),
    SCRIPT_MISSING_VERSION_ERROR("Script document is missing identification version"),
    SCRIPT_MISSING_CATEGORY_ERROR("Script document is missing identification category"),
    SCRIPT_MISSING_NAME_ERROR("Script document is missing identification name"),
    SCRIPT_MISSING_SCRIPT_ERROR("Script document is missing script"),
    SCRIPT_INVALID_RUNLEVEL_ERROR("Script document has invalid run level number"),
    /**
     * {0} receives the expected root element name, not the one actually found in the document.
     */
    SCRIPT_INVALID_ROOT_ERROR("Invalid script document, message root should be {0}"),
    SCRIPT_INVALID_DOCUEMNT_ERROR("Invalid script document."),
    SCRIPT_MISSING_IDENTIFICATION_ERROR("Script document is missing identification"),
    SCRIPT_OBJECT_EMPTY_ID_ERROR("Empty script object process ID"),
    SCRIPT_OBJECT_EMPTY_NAME_ERROR("Empty script object name"),
    SCRIPT_OBJECT_NOT_FOUND_ERROR("Can not find script object {0}"),
    SCRIPT_OBJECT_PROCESS_ID_NOT_SET_ERROR("Script object process ID is not set"),
    SCRIPT_OBJECT_SAVE_ERROR("Failed to save the script object. Exception {0}"),
    SCRIPT_OBJECT_RESTORE_ERROR("=Failed to restore the script object. Exception {0}"),
    SCRIPT_OBJECT_INVALID_ERROR("Invalid script object"),
    SCRIPT_OBJECT_SHARABLE_ERROR("Sharable script object can not be reassigned or re-added"),
    SCRIPT_OBJECT_CAN_NOT_USE_ERROR("Script object is null. Can not be added to interpreter"),
    SCRIPT_OBJECT_CAN_NOT_SET_ERROR("Script object is null. Can not be added to script context"),
    /**
     * The four repository add and remove entries come in pairs. The object pair takes one
     * bracketed argument, and the variable pair takes two bracketed arguments, {0} and {1}.
     */
    SCRIPT_OBJECT_ADD_2_REPOSITORY("Add script object [{0}] to repository"),
    SCRIPT_OBJECT_REMOVE_FROM_REPOSITORY("Remove script object [{0}] from repository"),
    SCRIPT_VAR_ADD_2_REPOSITORY("Add script variable [{0}][{1}] to repository"),
    SCRIPT_VAR_REMOVE_FROM_REPOSITORY("remove script variable [{0}][{1}] from repository"),
    SCRIPT_VAR_ERROR("Exception raised in the script variable operation. Exception{0}"),
    SCRIPT_VARIABLE_NOT_FOUND_ERROR("Can not find script variable {0}"),
    SCRIPT_VARIALBE_INVALID_ERROR("Inavlid script variable."),
    SCRIPT_VARIABLE_NAME_EMPTY_ERROR("Empty script variable name"),
    SCRIPT_VARIABLE_UNWRITABLE_ERROR("Script variable {0} is write-protect"),
    SCRIPT_VARIABLE_SWITCH_ERROR("Script variable {0} is write-protect. Can't switch to writable"),
    SCRIPT_VARIABLE_INVALID_TYPE_ERROR("The value of script variable must be long, integer, string or boolean"),
    SCRIPT_VARIABLE_INVALID_NAME_ERROR("Invalid the name of script variable"),
    INTER_ID_EMPTY_ERROR("Empty script interpreter ID"),
    INTER_SCRIPT_REDEFINE_ERROR("The script is not allowed to be redefined"),
    INTER_NO_SCRIPT_ERROR("No script is being interpreted"),
    INTER_RESET_ERROR("Interpreter is runing. Can not reset the interpreter"),
    INTER_PAUSE_ERROR("Interpreter is terminated. Can not pause the interpreter"),
    INTER_USAGE_ERROR("Interpreter is closed. Can not be reused"),
    INTER_PROCESSING_ERROR("Interpreter is interpreting the script. Can not accepts the command"),
    INTER_SYNC_PAUSE_ERROR("Cannnot call pause on a synchronous interpreter"),
    INTER_SYNC_RESET_ERROR("Cannnot call rest on a synchronous interpreter"),
    /**
     * The normal and expected-error variants share the same three arguments: the line, the
     * bracketed content and the exception. Only the leading word tells them apart.
     */
    INTER_EXECUTE_ERROR("Error: Script line {0}. Content [{1}] Exception: {2}"),
    INTER_EXECUTE_EXPECTED_ERROR("Expected Error: Script line {0}. Content [{1}] Exception: {2}"),
    /**
     * The embedded newlines and four-space indents turn this message into four lines. It takes
     * four arguments, with {2} and {3} written as a pair separated by a colon.
     */
    INTER_EXECUTE_FORMAT_ERROR("Error detected:\n    Line {0}\n    Content: [{1}]\n    {2}: {3}"),
    INTER_UNKNOWN_STATEMENT_ERROR("Unknown statement in line [{0}]"),
    INTER_TRY_ADD_DUPLICATE_SCRIPT_ERROR("Scirpt {0} already in the interpreter. It can not be added"),
    INTER_CAN_NOT_ADD_REMOVE("Script {0} is being processed. Can not add or remove the subscript with the same name"),
    INTER_RUN_LINE("Interpreter Runs: {0}"),
    OBJECT_REP_NOT_SET_ERROR("Object repository is not set"),
    OO_CLASS_NAME_EMPTY_ERROR("Empty class name"),
    OO_INVALID_CONSTRUCTOR_ERROR("Constructor for {0} is not found"),
    OO_METHOD_NAME_EMPTY_ERROR("Empty method name"),
    /**
     * Renders as Class::method(args). For example, arguments Foo, bar and "int" give "Method
     * Foo::bar(int) is not found".
     */
    OO_METHOD_CANNOT_FOUND_ERROR("Method {0}::{1}({2}) is not found"),
    OO_METHOD_NAME_NOT_SET_ERROR("method name is not set"),
    OO_OBJECT_NAME_NOT_SET_ERROR("Object name is not set"),
    OO_VARIABLE_NAME_NOT_SET_ERROR("Script variable name is not set"),
    OO_RETUEN_NULL_ERROR("Can not return 'null' from the method call"),
    /**
     * Both null-argument messages reuse the {0}({1}) call shape. The method variant adds the class
     * as {0} and shifts the name and arguments to {1} and {2}.
     */
    OO_CONSTRUCTOR_ARG_CONTAIN_NULL("Constructor {0}({1}) arguments contain null value"),
    OO_METHOD_ARG_CONTAIN_NULL("Method {0}::{1}({2}) arguments contain null value"),
    STMENT_ASSIGNEE_NOT_SET_ERROR("Assignee is not set"),
    STMENT_EMPTY_LABEL("Empty name of the label"),
    STMENT_PRINT_PARAM_NOT_SET_ERROR("Print parameter is not set"),
    STMENT_DURATION_ERROR("Invalid duration {0} specified"),
    STMENT_SLEEP_PARAM_NOT_SET_ERROR("The parameter for 'sleep' statement is not set"),
    STMENT_UNTIL_VAR_ERROR("'until' statement error. Script variable {0} dose not exist"),
    STMENT_UNTIL_PARAM_NOT_SET_ERROR("The parameter for 'until' statement is not set"),
    STMENT_WAIT_PARAM_NOT_SET_ERROR("The parameter for 'wait' statement is not set"),
    /**
     * From here to the main-label entry are the messages for matching if, for and while blocks,
     * for labels and for gosub targets. None of them take arguments except the duplicate, in-block
     * and not-found label entries, which take the label as {0}.
     */
    STMENT_IF_MISMATCH_ERROR("Mismatched if/else-if/else/endif"),
    STMENT_BLOCK_NOT_SET_ERROR("The layout of the block script line is not set"),
    STMENT_JUMP_NOT_SET_ERROR("The layout of the jump script line handler is not set"),
    STMENT_EMPTY_ERROR("Empty statement"),
    STMENT_WITHOUT_IF_ERROR("'else' with no previous 'if' block"),
    STMENT_IF_ELSE_MISMATCH_ERROR("'else' does not match 'if' in previous block"),
    STMENT_ENDIF_WITHOUT_IF_ERROR("'endif' with no previous 'if' block"),
    STMENT_ENDIF_CLOSE_FOR_ERROR("'endif' cannot close a 'for' block"),
    STMENT_ENDFOR_NO_FOR_ERROR("'endfor' with no previous 'for' block"),
    STMENT_ENDFOR_NO_MATCH_ERROR("'endfor' does not match 'for' in previous block"),
    STMENT_WHILE_MISMATCH_ERROR("Mismatched while/endwhile"),
    STMENT_IFFOR_NO_CLOSE_ERROR("if or for block is not closed"),
    STMENT_ENDWHILE_NO_WHILE_ERROR("'endwhile' with no previous 'while' block"),
    STMENT_ENDWHILE_NO_MATCH_ERROR("'endwhile' does not match 'while' in previous block"),
    STMENT_DUPLICATE_LABEL_ERROR("Duplicate label: {0}"),
    STMENT_LABEL_IN_BLOCK_ERROR("label: {0} in the middle of for-if block is not allowed"),
    STMENT_GOSUB2MAIN_ERROR("Can not call main subroutine"),
    STMENT_GOSUB_LABEL_NOT_FOUND_ERROR("Can not find lable: {0}"),
    STMENT_GOSUB_LABEL_NOT_MATCH_ERROR("return/label does not match "),
    STMENT_NO_MAIN_ERROR("Can not find label 'main'"),
    STMENT_EMPTY_CLASS_NAME("Empty import class name"),
    STAMENT_CALL_NONAME_ERROR("Empty identifier in call statement"),
    STAMENT_CALL_NOVAR_ERROR("The variable {0} does not exist in call statement"),
    STMENT_FORMAT_NO_FORMAT_STRING("Format string can not be empty"),
    NODE_VARIABLE_NOT_SET_ERROR("Node variable is not set"),
    /**
     * {0} is the id of the call that failed and {1} is its exception. The timeout entry below
     * reuses the same id argument without an exception.
     */
    ERROR_EXECUTE_FAILED("Call to execute method failed for id {0} with exception : {1}"),
    ERROR_CONFIGURING_LOGGER("Configuring script logger failed : {0}"),
    INTER_UPDATE_WARNING("Update {0} ignored. Script Interpreter not in blocked state."),
    EXECUTE_TIMEOUT("Call to execute method timed out for id {0}"),
    /**
     * Takes three arguments: the state, the bracketed id and the scripts.
     */
    STATE_TRACE("Interpreter State: {0} id: [{1}] scripts: {2}"),
    /**
     * The template is a single placeholder, so whatever text the caller passes is logged
     * unchanged.
     */
    PARSING_DEBUG("{0}"),
    
    
    /**
     * {0} is the current count and {1} is the allowed maximum. The warning two entries below
     * repeats the same pair of arguments and adds the "Too many" prefix.
     */
    NUMBER_OBJECTS_IN_CACHE("The number objects in cache is {0}, Max should be {1}"),
    NUMBER_TASKS_IN_FACILITATOR("The number tasks in facilitator is {0}"),
    NUMBER_INTER_IN_FACILITATOR("The number interpreters in facilitator is {0}"),
    FLUSH_OBJECTS("Flush objects: {0}"),
    FLUSH_OBJECTS_DONE("Flush objects: {0} done!"),
    TOO_MANY_OBJECTS_IN_CACHE("Too many objects in the script object cache. The number objects in cache is {0}, Max should be {1}. "),
    TOO_MANY_SCRIPT_TASKS("Too many script tasks. The number of script tasks is {0}"),
    TOO_MANY_ACTIVE_INTER("Too many interpreters. The number of interpreters is {0} "),
    TASKS_IN_TASK_POOL("Current tasks in the task pool: {0}"),
    INTER_IN_INTER_POOL("Current interpreters in the interpreter pool: {0}"),
    /**
     * Takes the object name as {0} and the variable name as {1}.
     */
    INMUTALBE_SCRIPT_OBJECT("Script object {0} is immutable. Can not modify script variable {1}"),
    CANNOT_CREATE_LOG("Can not create log {0}."),
    CANNOT_CREATE_LOG_USING_OLD("Can not create log {0}. Use old one {1}"),
    LOG_FAILED("Can not write to script log. Exception {0}"),
    DUPLI_VAR("Variable {0} existed already"),
    EMPTY_VAR("Variable {0} does not exist"), 
    INVALID_CALL_STACK("Empty call statck"),
    /**
     * Prefixes text a script printed, so that script output can be told apart from the
     * interpreter's own messages.
     */
    SCRIPT_PRINT_STATEMENT("Printed by script: {0}"),
    ;

    /**
     * Holds the template text for one constant. It stays null only until the constructor assigns
     * it, so every constant reads as non-null once initialised.
     */
    private String logMessage = null;

    /**
     * Runs once per constant when the enum class initialises. The text is stored through the
     * private setter rather than by direct assignment.
     */
    private LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    /**
     * Returns the raw template with its placeholders unfilled. Substituting the arguments is left
     * to whoever consumes the text.
     */
    public String getLogMessage() {
        return logMessage;
    }

    /**
     * Private, and called only from the constructor in the shown code, so no caller outside the
     * enum can change a constant's text after initialisation.
     */
    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}
