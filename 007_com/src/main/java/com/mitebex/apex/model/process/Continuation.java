package com.mitebex.apex.model.process;

public class Continuation {
}
