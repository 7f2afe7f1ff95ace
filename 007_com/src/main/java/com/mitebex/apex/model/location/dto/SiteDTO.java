package com.mitebex.apex.model.location.dto;

public class SiteDTO {
}
