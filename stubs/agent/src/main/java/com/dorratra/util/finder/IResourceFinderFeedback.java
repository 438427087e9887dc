/* Stand-in for the APM agent's IResourceFinderFeedback (host class): receives the outcome of a resource lookup. */
package com.dorratra.util.finder;

public interface IResourceFinderFeedback
{
	void IResourceFinderFeedback_feedbackStatus(String theStatusMessage);

	void IResourceFinderFeedback_feedbackFailure(String theFailureMessage);

	void IResourceFinderFeedback_feedbackSuccess(String theSuccessMessage);
}
