/*
 * An open holder that pairs a fragment with a state when it is constructed.
 */
package io.landaria.player.Datas.models

import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment

open class FragmentHolder(val fragment: BaseFragment, state: AbsState<*>)
