package com.mitebex.apex.model.agent.integration;
