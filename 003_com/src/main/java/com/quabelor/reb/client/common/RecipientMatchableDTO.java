/*
 * Lets code match report rows to recipients without knowing the concrete row type.
 */
package com.quabelor.reb.client.common;

import java.util.List;

/**
 * A report page whose rows can be matched to recipients; whether the paging wrapped around.
 */
public interface RecipientMatchableDTO
{
    boolean isPageCycled();

    List<? extends RecipientMatchableRowDTO> getRows();
}
