package com.mitebex.apex.model.datalock;

public class ExternalDataGroup {
}
