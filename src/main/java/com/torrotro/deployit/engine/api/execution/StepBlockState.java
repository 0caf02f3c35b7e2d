package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/** A block that holds steps. */
public interface StepBlockState extends BlockState {

    List<StepState> getSteps();
}
