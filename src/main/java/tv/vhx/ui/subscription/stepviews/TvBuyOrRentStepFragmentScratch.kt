package tv.vhx.ui.subscription.stepviews

import androidx.fragment.app.Fragment

// SCRATCH (tv-details): compile-only stand-in for tv-steps' TvBuyOrRentStepFragment; dropped at merge.
class TvBuyOrRentStepFragment : Fragment()
