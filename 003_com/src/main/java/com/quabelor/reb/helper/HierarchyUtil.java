/*
 * Converts between a plain-text hierarchy and a tree of HierarchyTreeNode objects, where each line
 * is one node, its count of leading delimiter characters sets its depth, and a trailing '*' marks
 * it as the default. convertToTreeNode parses each line with parseLine, checks it against the
 * previous line and the lines seen so far, and then hangs it under the latest node one level up.
 * convertToString walks a tree depth-first to rebuild the text. replaceDelimiter and
 * getIndentationAtCursorPosition reuse parseLine on single lines to re-indent text or to find the
 * indentation under a cursor. Every method is static; the private NodeInfo class carries each
 * parsed line's level, value, path and tree node between the steps.
 */
package com.quabelor.reb.helper;

import com.quabelor.reb.client.properties.HierarchyTreeNode;
import com.quabelor.reb.client.validation.ValidationHelper;
import com.quabelor.reb.client.validation.ValidationResult;
import com.quabelor.reb.exceptions.ValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hierarchy utility class.
 *
 */
@SuppressWarnings("restriction")
public class HierarchyUtil {
	
	private static final String HIERARCHY_DISPLAY_DELIMITER = " -> ";
	/**
	 * Kept only because NodeInfo is an inner class: the static methods need an enclosing
	 * HierarchyUtil object to write instance.new NodeInfo().
	 */
	private static HierarchyUtil instance = new HierarchyUtil();
	
	private HierarchyUtil() {
		
	}
	
	public static HierarchyTreeNode convertToTreeNode(String treeAsString, char delimiter, int categoryLevel) throws ValidationException {
		HierarchyTreeNode root = new HierarchyTreeNode();
		
		if(!ValidationHelper.isEmpty(treeAsString)) {
			List<HierarchyTreeNode> treeNodeList = new ArrayList<>();
			treeNodeList.add(root);
			
			// Accepts both CRLF and LF line ends; split drops trailing empty strings, and blank
			// lines in between are skipped below.
			String[] lineArr = treeAsString.split("\\r\\n|\\n");
			Set<String> nodePathSet = new HashSet<>();
			// Seeds a virtual root line at level 0 whose path is the empty placeholder. The first
			// real line is therefore checked and pathed as a child of the root, so it must have no
			// leading delimiter.
			NodeInfo previousNodeInfo = instance.new NodeInfo();
			previousNodeInfo.setLevel(0);
			previousNodeInfo.getNodePath().add("");
			NodeInfo defaultNodeInfo = null;
			int maxNodeLevel = 0;
			
			for (int i=0; i < lineArr.length; i++) {
				String line = lineArr[i];
				
				if(!ValidationHelper.isEmpty(line)) {
					NodeInfo currentNodeInfo = parseLine(new StringBuilder(line), delimiter, previousNodeInfo);
					
					// Validation runs before the path is added to nodePathSet, so the uniqueness
					// check only sees earlier lines, and defaultNodeInfo still holds any earlier
					// default.
					validateNode(currentNodeInfo, previousNodeInfo, defaultNodeInfo, nodePathSet, categoryLevel);
					
					addToParent(currentNodeInfo, treeNodeList);
					
					if(currentNodeInfo.isDefault()) {
						defaultNodeInfo = currentNodeInfo;
					}
					
					nodePathSet.add(currentNodeInfo.getNodePathAsString());
					int currentNodeLevel = currentNodeInfo.getLevel();
					
					if(currentNodeLevel > maxNodeLevel) {
						maxNodeLevel = currentNodeLevel;
					}
					
					previousNodeInfo = currentNodeInfo;
				}
			}
			
			// Runs only for non-empty text: the deepest line must reach exactly categoryLevel.
			// Text that is empty returns the bare root without this check.
			validateMaxNodeLevel(maxNodeLevel, categoryLevel);
		}
		
		return root;
	}
	
	/**
	 * Level is the leading delimiter count plus one. Trailing delimiters and an optional '*' just
	 * before them are cut off the value. For "--B*-" with '-': forward is 2, trailing is 1, level
	 * is 3, the '*' sits at index 3, and the value is substring(2,3), which is "B".
	 */
	private static NodeInfo parseLine(StringBuilder line, char delimiter, NodeInfo previousNode)  {
		NodeInfo currentNode = instance.new NodeInfo();
		int lineLength = line.length();
		int forwardDelimiterCount = getForwardDelimiterCount(line, delimiter);
		int trailingDelimiterCount = getTrailingDelimiterCount(line, delimiter, forwardDelimiterCount);
		int currentNodeLevel = forwardDelimiterCount+1; 
		boolean isDefault = isDefaultValue(line, lineLength-trailingDelimiterCount-1);
		
		int valueStartIdx = forwardDelimiterCount;
		int valueEndIdx = lineLength-trailingDelimiterCount;
		
		if(isDefault) {
			valueEndIdx--;
		}
		
		String value = line.substring(valueStartIdx, valueEndIdx);
		currentNode.setLevel(currentNodeLevel);
		currentNode.setDefault(isDefault);
		currentNode.setValue(value);
		currentNode.setTrailingDelimiterCount(trailingDelimiterCount);
		
		// The path is the previous line's path trimmed to this level, plus this value. An empty
		// value is left out of the path, and validateNodeValueFormat then rejects it.
		List<String> parentNodePath = getParentNodePath(currentNode, previousNode);
		currentNode.setNodePath(parentNodePath);
		
		if(!ValidationHelper.isEmpty(value)) {
			currentNode.getNodePath().add(value);
		}
		
		return currentNode;
	}
	
	private static int getForwardDelimiterCount(StringBuilder line, char delimiter) {
		int count = 0;
		int index = 0;
		int length = line.length();
		
		while(index < length && line.charAt(index++) == delimiter) {
			count++;
		}
		
		return count;
	}
	
	private static int getTrailingDelimiterCount(StringBuilder line, char delimiter, int forwardDelimiterCount) {
		int count = 0;
		int index = line.length()-1;
		
		// Stops before the first non-delimiter character, so a line made only of delimiters counts
		// all of them as forward and none as trailing.
		while(index > forwardDelimiterCount && line.charAt(index--) == delimiter) {
			count++;
		}
		
		return count;
	}
	
	private static boolean isDefaultValue(StringBuilder line, int index) {
		boolean isDefault = false;
		
		// A negative index can occur when the line is empty once trailing delimiters are removed,
		// so it is guarded before charAt.
		if(index >= 0 && line.charAt(index) == '*') {
			isDefault = true;
		}
		
		return isDefault;
	}
	
	/**
	 * nodeList holds the root at index 0. Inserting at the node's level leaves indices 0..level as
	 * the current ancestor chain, and older entries shift higher. For example, [root,A,B] plus C
	 * at level 1 gives [root,C,A,B], so a later level-2 line finds C at index 1.
	 */
	private static void addToParent(NodeInfo currentNode, List<HierarchyTreeNode> nodeList) {
		int nodeLevel = currentNode.getLevel();
		HierarchyTreeNode currentTreeNode = currentNode.getTreeNode();
		
		if(nodeLevel > nodeList.size()) {
			nodeList.set(nodeLevel, currentTreeNode);
		} else {
			nodeList.add(nodeLevel, currentTreeNode);	
		}
		
		if(nodeLevel > 0) {
			HierarchyTreeNode parentNode = nodeList.get(nodeLevel-1);
			parentNode.addChildNode(currentTreeNode);
		}
	}
	
	/**
	 * Each check passes its own ValidationResult to ValidationResult.throwAsValidationException
	 * before the next check runs. The order below therefore decides which problem is reported for
	 * a line with several.
	 */
	private static void validateNode(NodeInfo currentNodeInfo, NodeInfo previousNodeInfo, NodeInfo defaultNodeInfo, Set<String> nodePathSet, int categoryLevel) throws ValidationException {
		validateCurrentNodeIsAChildOfPreviousNode(currentNodeInfo, previousNodeInfo );
		validateNodeLevelIsLessThanCategoryLevel(currentNodeInfo, categoryLevel);
		validateNodeValueFormat(currentNodeInfo);
		validateNodeIsUnique(currentNodeInfo, nodePathSet);
		validateNodeDefault(currentNodeInfo, defaultNodeInfo);
	}
	
	private static void validateCurrentNodeIsAChildOfPreviousNode(NodeInfo currentNode, NodeInfo previousNode) throws ValidationException {
		int currentLevel = -1;
		int previousLevel = -1;
		
		if(previousNode != null) {
			previousLevel = previousNode.getLevel();
		}
		
		if(currentNode != null) {
			currentLevel = currentNode.getLevel();
			ValidationResult validationResult = new ValidationResult("hierarchyValuesId");
			
			// A line may be at most one level deeper than the one before it. After a level-1 line,
			// a level-3 line fails, and the message gets its value and 2.
			if (currentLevel > previousLevel + 1) {
				List<String> messageArgs = new ArrayList<>();
				messageArgs.add(currentNode.getValue());
				messageArgs.add(String.valueOf(currentLevel - 1));
				validationResult.addErrorMessage("hierarchyIncorrectChildNodeLevel", messageArgs);
			}
			
			ValidationResult.throwAsValidationException(validationResult);
		}
	}
	
	private static void validateNodeLevelIsLessThanCategoryLevel(NodeInfo currentNode, int categoryLevel) throws ValidationException {
		if(currentNode != null) {
			int currentLevel = currentNode.getLevel();
			
			ValidationResult validationResult = new ValidationResult("hierarchyValuesId");
			
			if (currentLevel > categoryLevel) {
				List<String> messageArgs = new ArrayList<>();
				messageArgs.add(currentNode.getNodePathAsString());
				messageArgs.add(String.valueOf(currentLevel));
				messageArgs.add(String.valueOf(categoryLevel));
				validationResult.addErrorMessage("hierarchyNodeLevelExceededNumOfCategory", messageArgs);
			}
			
			ValidationResult.throwAsValidationException(validationResult);
		}
	}
	
	private static void validateNodeValueFormat(NodeInfo currentNode) throws ValidationException {
		if(currentNode != null) {
			String value = currentNode.getValue();
			
			ValidationResult validationResult = new ValidationResult("hierarchyValuesId");
			
			if(ValidationHelper.isEmpty(value)) {
				List<String> messageArgs = new ArrayList<>();
				messageArgs.add(currentNode.getNodePathAsString());
				validationResult.addErrorMessage("hierarchyNodeValueIsRequired", messageArgs);
			} else if(!ValidationHelper.isMatch(value, "[^\\s\\|\\+,-].*")) {
				List<String> messageArgs = new ArrayList<>();
				messageArgs.add(currentNode.getNodePathAsString());
				validationResult.addErrorMessage("hierarchyNodeValueMustBeginWithAlphaNumeric", messageArgs);
			}
			
			ValidationResult.throwAsValidationException(validationResult);
		}
	}
	
	private static void validateNodeIsUnique(NodeInfo currentNode, Set<String> nodePathSet) throws ValidationException {
		if(currentNode != null) {
			ValidationResult validationResult = new ValidationResult("hierarchyValuesId");

			String currentNodePathStr = currentNode.getNodePathAsString();
			// Paths are compared as display strings such as "A -> B", so the same value may repeat
			// under different parents but not under the same parent.
			if(nodePathSet.contains(currentNodePathStr)) {
				List<String> messageArgs = new ArrayList<>();
				messageArgs.add(currentNodePathStr);
				validationResult.addErrorMessage("hierarchyNodeValueMustBeUnique", messageArgs);
			}

			ValidationResult.throwAsValidationException(validationResult);
		}
	}
	
	private static void validateNodeDefault(NodeInfo currentNode, NodeInfo defaultNode) throws ValidationException {
		if(currentNode != null) {
			ValidationResult validationResult = new ValidationResult("hierarchyValuesId");
			boolean isDefault = currentNode.isDefault();
			
			// Only one line in the whole text may carry '*'. A second one is reported with both
			// paths.
			if (isDefault && defaultNode != null) {
				List<String> messageArgs = new ArrayList<>();
				messageArgs.add(currentNode.getNodePathAsString());
				messageArgs.add(defaultNode.getNodePathAsString());
				validationResult.addErrorMessage("hierarchyNodeInvalidDefaultValue", messageArgs);
			}

			ValidationResult.throwAsValidationException(validationResult);
		}
	}
	
	private static void validateMaxNodeLevel(int maxNodeLevel, int categoryLevel) throws ValidationException {
		ValidationResult validationResult = new ValidationResult("hierarchyValuesId");
		
		if (maxNodeLevel != categoryLevel) {
			List<String> messageArgs = new ArrayList<>();
			messageArgs.add(String.valueOf(maxNodeLevel));
			messageArgs.add(String.valueOf(categoryLevel));
			validationResult.addErrorMessage("hierarchyValuesMustHaveSameDepthAsCategoryLabelsCount", messageArgs);
		}
		
		ValidationResult.throwAsValidationException(validationResult);
	}
	
	private static List<String> getParentNodePath(NodeInfo currentNode, NodeInfo previousNode) {
		List<String> parentNodePath = new ArrayList<>();
		
		if(currentNode != null && previousNode != null) {
			parentNodePath.addAll(previousNode.getNodePath());
			
			// When this line is not deeper than the previous one, the path is cut to its first
			// level entries, which keeps the root placeholder plus the ancestors. A previous path
			// ["", "A", "B"] and a current level of 2 leave ["", "A"]. A null previous node yields
			// an empty path.
			if(currentNode.getLevel() <= previousNode.getLevel()) {
				parentNodePath.subList(currentNode.getLevel(), parentNodePath.size()).clear();
			}
		}
		
		return parentNodePath;
	}
	
	public static String convertToString(HierarchyTreeNode root, char delimiter) {
		int level = 0;
		ArrayList<StringBuilder> nodeList = new ArrayList<>();
		ArrayList<Integer> defaultIdxList = new ArrayList<>();
		// A one-element list is used as a mutable holder so the recursive walk can report the line
		// index of the default node. A value of -1 means no default, and if several nodes are
		// defaults the last one visited wins.
		defaultIdxList.add(Integer.valueOf(-1));
		
		convertToString(root, delimiter, level, nodeList, defaultIdxList);
		
		int defaultIdx = defaultIdxList.get(0).intValue();
		
		StringBuilder result = new StringBuilder();
		
		int nodeListSize = nodeList.size();
		
		for(int i=0; i < nodeListSize; i++) {
			result.append(nodeList.get(i).toString());
			
			if(i == defaultIdx) {
				result.append("*");
			}
			
			// Lines are joined with '\n' and there is no trailing newline. Trailing delimiters
			// from the original text are not rebuilt.
			if(i < nodeListSize-1) {
				result.append('\n');
			}
		}
		
		return result.toString();
	}
	
	private static void convertToString(HierarchyTreeNode treeNode, char delimiter, int level, ArrayList<StringBuilder> nodeList, ArrayList<Integer> defaultIdxList) {
		// The root, recognised by having no parent, produces no line. Its children are at level 1
		// and get level-1 delimiters, so top-level lines are not indented.
		if(treeNode.getParent() != null) {
			StringBuilder nodeStr = new StringBuilder();
			
			for(int i=0; i < level-1; i++) {
				nodeStr.append(delimiter);
			}
			
			nodeStr.append(treeNode.getValue());
			nodeList.add(nodeStr);
			
			if(treeNode.isDefault()) {
				defaultIdxList.set(0, new Integer(nodeList.size()-1));
			}
		}
		
		List<HierarchyTreeNode> children = treeNode.getChildNodes();
		
		if(children != null) {
			level++;
			
			for(HierarchyTreeNode child : children) {
				convertToString(child, delimiter, level, nodeList, defaultIdxList);
			}
		}
	}
	
	public static String getIndentationAtCursorPosition(String tree, char delimiter, int cursorPosition) {
		String result = "";
		
		if(!ValidationHelper.isEmpty(tree)) {
			String[] lineArr = tree.split("\\r\\n|\\n");
			NodeInfo node = null;
			int lengthTotal = 0;
			
			for (int i=0; i < lineArr.length; i++) {
				String line = lineArr[i];
				// The +1 counts one newline per line, so a CRLF counts as one character. For
				// "A\n-B" with cursor 3, the totals are 2 and then 5, so "-B" is picked and "-" is
				// returned. If the cursor is past the end, node stays null and the result is "".
				lengthTotal += line.length()+1;
				
				if(cursorPosition <= lengthTotal) {
					node = parseLine(new StringBuilder(line), delimiter, null);
					break;
				}
			}
			
			result = createNodeForwardIndentation(node, delimiter);
		}
		
		return result;
	}
	
	public static String replaceDelimiter(String trees, char fromDelimiter, char toDelimiter) {
		StringBuilder result = new StringBuilder();
		
		if(!ValidationHelper.isEmpty(trees)) {
			String[] lineArr = trees.split("\\r\\n|\\n");
			NodeInfo node;
			 
			int lastIdx = lineArr.length-1;
			
			for (int lineIdx=0; lineIdx < lineArr.length; lineIdx++) {
				// Parsing with a null previous node is enough here because only the level, value,
				// default flag and trailing count are used. A blank line comes back as a blank
				// line.
				node = parseLine(new StringBuilder(lineArr[lineIdx]), fromDelimiter, null);
				String newIndentation = createNodeForwardIndentation(node, toDelimiter);
				result.append(newIndentation);
				// The output keeps the input order of value, '*', then trailing delimiters. With
				// '-' to '.', "--B*-" becomes "..B*.".
				result.append(node.getValue());
				
				if(node.isDefault()) {
					result.append('*');
				}
				
				int trailingDelimiterCount = node.getTrailingDelimiterCount();
				
				for (int i=0; i < trailingDelimiterCount; i++) {
					result.append(toDelimiter);
				}
				
				if(lineIdx < lastIdx) {
					result.append('\n');
				}
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Build a list of path for default nodes.
	 * @param node Node to start creating the default list.
	 * @param path the default node list.
	 */
	public static void buildDefaultNodePathList(HierarchyTreeNode node, List<String> path) {
		// The walk descends only into default children and appends their values top-down, and the
		// root's value is never added. Root, then default A, then default B gives ["A", "B"]. The
		// loop calls getChildNodes without a null check, unlike convertToString.
		if(node.getParent() != null && node.isDefault()) {
			path.add(node.getValue());
		} 
		
		for(HierarchyTreeNode childNode:node.getChildNodes()) {
			if(childNode.isDefault()) {
				buildDefaultNodePathList(childNode, path);
			}	
		}
	}
	
	private static String createNodeForwardIndentation(NodeInfo node, char delimiter) {
		StringBuilder result = new StringBuilder();
		
		if(node != null) {
			// Level 1 gets no delimiter and level n gets n-1. A null node gives an empty string.
			int nodeLevel = node.getLevel()-1;
			
			for (int i=0; i < nodeLevel; i++) {
				result.append(delimiter);
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Value and default flag are stored straight into the HierarchyTreeNode created with this
	 * object. The tree node that addToParent attaches is therefore the one parseLine filled.
	 */
	private class NodeInfo {
		private int level = -1;
		private int trailingDelimiterCount = 0;
		private final HierarchyTreeNode treeNode = new HierarchyTreeNode();
		/**
		 * Holds the empty root placeholder first, then one value per level, when built by
		 * convertToTreeNode. parseLine replaces this list with the one from getParentNodePath.
		 */
		private List<String> nodePath = new ArrayList<>();
		
		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}
		
		public String getValue() {
			return treeNode.getValue();
		}
		
		public void setValue(String value) {
			treeNode.setValue(value);
		}
		
		public boolean isDefault() {
			return treeNode.isDefault();
		}
		
		public void setDefault(boolean isDefault) {
			treeNode.setDefault(isDefault);
		}
		
		public HierarchyTreeNode getTreeNode() {
			return treeNode;
		}
		
		public List<String> getNodePath() {
			return nodePath;
		}
		
		public void setNodePath(List<String> nodePath) {
			this.nodePath = nodePath;
		}
		
		public String getNodePathAsString() {
			return formatNodePath(nodePath);
		}
		
		private String formatNodePath(List<String> nodePath) {
			StringBuilder result = new StringBuilder();
			
			// the first path entry is the empty root placeholder
			if(nodePath != null && nodePath.size() > 1) {
				// For example, ["", "A", "B"] is displayed as "A -> B".
				result.append(nodePath.get(1));
				int size = nodePath.size();
				
				for(int i=2; i < size; i++) {
					result.append(HierarchyUtil.HIERARCHY_DISPLAY_DELIMITER);
					result.append(nodePath.get(i));
				}
			}
			
			return result.toString();
		}
		
		public int getTrailingDelimiterCount() {
			return trailingDelimiterCount;
		}

		public void setTrailingDelimiterCount(int trailingDelimiterCount) {
			this.trailingDelimiterCount = trailingDelimiterCount;
		}
	}
}
