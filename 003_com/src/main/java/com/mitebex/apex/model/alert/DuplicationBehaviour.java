package com.mitebex.apex.model.alert;

public class DuplicationBehaviour {
}
