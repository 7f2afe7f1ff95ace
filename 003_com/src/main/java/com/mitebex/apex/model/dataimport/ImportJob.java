package com.mitebex.apex.model.dataimport;

public class ImportJob {
}
