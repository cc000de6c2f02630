package com.renvabex.tochki.app.ui.main

//для адаптеров, где состояние виджета поиска нужно восстанавливать
interface SearchViewHolder{
    /**
     * Implementations reapply both the open flag and the query from the given state.
     */
    fun restoreSearchViewState(searchState: SearchState)
}
