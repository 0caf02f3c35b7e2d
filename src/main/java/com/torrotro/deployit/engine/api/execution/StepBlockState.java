package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/**
 * A leaf block of the tree, which holds the steps themselves.
 */
public interface StepBlockState extends BlockState {

    List<StepState> getSteps();
}
