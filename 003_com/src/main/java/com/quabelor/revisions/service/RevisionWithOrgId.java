package com.quabelor.revisions.service;

// SKELETON
public class RevisionWithOrgId {
}
