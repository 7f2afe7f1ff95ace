package com.mitebex.apex.model.scripts.actions;

public class ActionTemplate {
}
