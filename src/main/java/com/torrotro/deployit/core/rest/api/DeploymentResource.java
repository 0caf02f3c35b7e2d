/*
 * Exposes the deployment workflow: it turns repository items into Deployment objects for initial,
 * update and undeploy runs, fills in deployeds, validates them, builds task previews and registers
 * real tasks with the execution engine. Permission checks run before any Deployment is prepared or
 * turned into a task. Task building dispatches on the deployment type: a delta specification is
 * prepared by the service-layer DeploymentService and turned into a TaskSpecification using the
 * workdir that WorkdirHolder holds. Previews are kept in a cache keyed by deployment id, where
 * each entry owns a workdir that is deleted when the entry leaves the cache. Methods that change a
 * deployment drop its cached preview first, so a later preview is rebuilt from the new contents.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.deployit.engine.tasker.PreviewStepAdapter;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.dependency.DependencyService;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.GeneratedDeployeds;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.replacement.Dictionaries;
import com.torrotro.deployit.service.validation.Validator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;
import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.base.Predicates.or;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.uniqueIndex;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.DeploymentUtils.castAndCheck;
import static com.torrotro.deployit.core.rest.api.DeploymentWriter.convertDeployeds;
import static com.torrotro.deployit.core.rest.api.DeploymentWriter.createDeployment;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnException;
import static com.torrotro.deployit.deployment.ChangeSetBuilder.determineChanges;
import static com.torrotro.deployit.plugin.api.Deprecations.deprecated;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_INITIAL;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_UPGRADE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.TASK_PREVIEWSTEP;
import static com.torrotro.deployit.security.permission.DeployitPermissions.UNDEPLOY;
import static com.torrotro.xlplatform.utils.Implicits.listOfListToJavaListOfList;
import static java.util.Collections.singleton;
import static java.util.stream.Collectors.toList;

/**
 * Implements the DeploymentService API and delegates the planning work to the service-layer
 * DeploymentService of the same simple name.
 */
@Controller
public class DeploymentResource extends AbstractSecuredResource implements DeploymentService {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private com.torrotro.deployit.service.deployment.DeploymentService deploymentService;
    @Autowired
    private DeployedService deployedService;
    @Autowired
    private RollbackService rollbackService;
    @Autowired
    private DependencyService dependencyService;
    @Autowired
    private TaskExecutionEngine engine;
    @Autowired
    private Validator validator;
    @Autowired
    private WorkDirFactory workDirFactory;
    @Autowired
    private PermissionChecker permissionChecker;
    @Autowired
    private DeploymentObjectGenerator deploymentObjectGenerator;

    /**
     * Entries expire five minutes after their last read or write, and every removal runs
     * PreviewCleaner, which deletes the entry's workdir. Guava evicts lazily during other cache
     * operations, so public methods call cleanUp() first to flush expired entries and free their
     * workdirs.
     */
    private Cache<String, PreviewWithWorkdir<?>> previewCache = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).removalListener(new PreviewCleaner()).build();

    private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);

    /**
     * Runs when the bean is destroyed: invalidateAll sends every entry through PreviewCleaner so
     * no preview workdir outlives the bean, and cleanUp finishes any pending eviction work.
     */
    @PreDestroy
    private void cleanCache() {
        previewCache.invalidateAll();
        previewCache.cleanUp();
    }

    @Override
    public boolean isDeployed(String applicationId, String environmentId) {
        logger.trace("isDeployed {}, {}", applicationId, environmentId);
        checkNotNull(applicationId, "application");
        checkNotNull(environmentId, "environment");

        Application application = castAndCheck(repositoryService.read(applicationId), Application.class);
        Environment environment = castAndCheck(repositoryService.read(environmentId), Environment.class);
        return repositoryService.exists(IdGenerator.generateId(environment.getId(), application.getId()));
    }

    @Override
    public Deployment prepareInitial(String versionId, String environmentId) {
        previewCache.cleanUp();
        logger.trace("prepareInitial {}, {}", versionId, environmentId);
        checkNotNull(versionId, "version");
        checkNotNull(environmentId, "environment");

        Version version = castAndCheck(repositoryService.read(versionId), Version.class);
        Environment env = castAndCheck(repositoryService.read(environmentId), Environment.class);
        permissionChecker.checkPermission(DEPLOY_INITIAL, env);

        return deploymentObjectGenerator.forInitial(version, env);
    }

    @Override
    public Deployment prepareUpdate(String newVersionId, String deployedApplicationId) {
        previewCache.cleanUp();
        logger.trace("prepareUpgrade {}, {}", newVersionId, deployedApplicationId);
        checkNotNull(newVersionId, "version");
        checkNotNull(deployedApplicationId, "deployedApplication");

        DeployedApplication deployedApplication = castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        Environment env = deployedApplication.getEnvironment();
        permissionChecker.checkPermission(DEPLOY_UPGRADE, env);
        Version newVersion = castAndCheck(repositoryService.read(newVersionId), Version.class);

        return deploymentObjectGenerator.forUpdate(deployedApplication, newVersion, env);
    }

    @Override
    public Deployment prepareUndeploy(String deployedApplicationId) {
        previewCache.cleanUp();
        logger.trace("prepareUndeployApplication {}", deployedApplicationId);
        checkNotNull(deployedApplicationId, "deployedApplication");

        DeployedApplication deployedApplication = castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        checkPermission(UNDEPLOY, deployedApplication.getEnvironment().getId());
        Deployment unDeployment = createDeployment(deployedApplication, Deployment.DeploymentType.UNDEPLOYMENT);
        applyUnDeploymentGroups(deployedApplication, unDeployment);

        return unDeployment;
    }

    /**
     * Runs only when the server resolves application dependencies; otherwise the deployment keeps
     * whatever groups it already has. Each returned group of deployed applications becomes a group
     * of UNDEPLOYMENT deployments, and the order of groups and of members within a group is kept.
     */
    private void applyUnDeploymentGroups(DeployedApplication deployedApplication, Deployment unDeployment) {
        if (ServerConfiguration.getInstance().isServerResolveApplicationDependencies()) {
            List<List<DeployedApplication>> dependenciesToDelete = listOfListToJavaListOfList(dependencyService.findDependencyGroupsToDeleteAndValidate(deployedApplication));

            List<List<Deployment>> unDeploymentGroups = dependenciesToDelete.stream()
                    .map(group -> group.stream()
                            .map(app -> DeploymentWriter.createDeployment(app, Deployment.DeploymentType.UNDEPLOYMENT))
                            .collect(toList()))
                    .collect(toList());

            unDeployment.setGroupedRequiredDeployments(unDeploymentGroups);
        }
    }

    @Override
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        previewCache.cleanUp();
        logger.trace("updateDeployeds {}", deployment);
        DeployedApplication deployedApplication = preGenerateCheck(deployment);

        Version version = deployedApplication.getVersion();
        Environment environment = deployedApplication.getEnvironment();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        // getDeployeds rejects any item that is neither Deployed nor EmbeddedDeployed and passes
        // on only the Deployed ones.
        List<Deployed> additionalDeployeds = deployedService.createDeployedsForNonExistingCombinations(deployedApplication, version, environment, getDeployeds(deployment), new HashMap<>());

        // Permissions for the deployment and its groups are checked after this level's deployeds
        // are created but before any required deployment is processed.
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());
        List<List<Deployment>> updatedRequiredDeployments = deployment.getGroupedRequiredDeployments().stream().map(group -> group.stream().map(this::prepareAutoDeployeds).collect(toList())).collect(toList());
        deployment.setGroupedRequiredDeployments(updatedRequiredDeployments);
        deployment.getDeployeds().clear();
        deployment.addAll(convertDeployeds(additionalDeployeds));
        return deployment;
    }

    /**
     * Every generation call goes through here, so any change to a deployment first drops its
     * cached preview. The cast fails with ClassCastException if the deployed application is not a
     * DeployedApplication.
     */
    private DeployedApplication preGenerateCheck(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        invalidatePreview(deployment);
        return (DeployedApplication) deployment.getDeployedApplication();
    }

    private void invalidatePreview(Deployment deployment) {
        // A deployment without an id can never be in the cache, because getTaskPreview refuses to
        // build a preview without one, so only deployments with an id are invalidated.
        previewCache.cleanUp();
        if (deployment.getId() != null) {
            previewCache.invalidate(deployment.getId());
        }
    }

    @Override
    public Deployment generateSelectedDeployeds(List<String> deployableIds, Deployment deployment) {
        return generateSelectedDeployeds(new SelectedDeployment(deployableIds, deployment));
    }

    @Override
    public Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment) {
        previewCache.cleanUp();
        final List<String> deployableIds = selectedDeployment.getSelectedDeployableIds();
        checkArgument(deployableIds.size() > 0, "Should select at least one deployable to generate a deployed");

        Deployment deployment = selectedDeployment.getDeployment();
        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);
        DeployedApplication deployedApplication = preGenerateCheck(deployment);

        Version version = deployedApplication.getVersion();
        logger.debug("Generating deployeds from package [{}]", version);
        Set<Deployable> allDeployables = deployment
                .getRequiredDeployments()
                .stream()
                .map(this::preGenerateCheck)
                .map(DeployedApplication::getVersion)
                .flatMap(dependencyVersion -> dependencyVersion.getDeployables().stream())
                .collect(Collectors.toCollection(() -> new HashSet<>(version.getDeployables())));
        // Guava's uniqueIndex throws IllegalArgumentException if two distinct deployables share an
        // id; the HashSet only merges deployables that are equal to each other.
        Map<String, Deployable> deployables = Maps.uniqueIndex(allDeployables, deployable -> deployable.getId());

        // The check in peek runs for each id as collect pulls it, so the first id outside the pool
        // aborts the call; the selected deployables keep the order of the given ids.
        List<ConfigurationItem> deployableCIs =
                deployableIds.stream()
                        .peek(id -> checkArgument(
                                deployables.containsKey(id),
                                "All sources should be from same package or its dependencies."
                        ))
                        .map(deployables::get)
                        .collect(Collectors.toList());


        final Environment environment = deployedApplication.getEnvironment();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        final GeneratedDeployeds selectedDeployeds = deployedService.generateSelectedDeployeds(deployedApplication, deployableCIs, version, environment);
        deployment.addAll(convertDeployeds(selectedDeployeds.getDeployeds()));
        return deployment;
    }

    @Override
    public Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType, Deployment deployment) {
        previewCache.cleanUp();
        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);

        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        Version version = deployedApplication.getVersion();
        Environment environment = deployedApplication.getEnvironment();
        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");

        Deployable deployable = castAndCheck(
                Iterables.find(collectDeployables(deployment), item -> item.getId().equals(deployableId)),
                Deployable.class);
        Container container = castAndCheck(
                Iterables.find(environment.getMembers(), item -> item.getId().equals(containerId))
                , Container.class);

        final GeneratedDeployeds selectedDeployed = deployedService.createSelectedDeployed(deployedApplication, deployable, container, deployedType, version, environment);
        deployment.addAll(convertDeployeds(selectedDeployed.getDeployeds()));
        return deployment;
    }

    /**
     * The deployment's own deployables come first and those of the required deployments follow,
     * with duplicates kept. A find over this list therefore returns the deployable from the
     * deployment's own version when two versions share an id.
     */
    private List<Deployable> collectDeployables(Deployment deployment) {
        Stream<Deployable> dependantDeployables =
                deployment.getRequiredDeployments().stream()
                        .flatMap(depl -> ((DeployedApplication) depl.getDeployedApplication()).getVersion().getDeployables().stream());
        return Stream.concat(((DeployedApplication) deployment.getDeployedApplication()).getVersion().getDeployables().stream(), dependantDeployables)
                .collect(Collectors.toList());
    }

    @Override
    public Deployment validate(Deployment deployment) {
        previewCache.cleanUp();
        invalidatePreview(deployment);
        if (!validateDeploymentWithValidator(deployment)) {
            throw new InvalidDeploymentException(deployment);
        }
        return deployment;
    }

    @Override
    @Workdir(prefix = "preview")
    public TaskPreviewBlock taskPreviewBlock(Deployment deployment) {
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            try {
                invalidatePreview(deployment);
                PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, workDir, new TaskPreviewBlockBuilder());
                return preview.getPreview();
            } catch (Exception e) {
                throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
            }
        });
    }

    @Override
    @Workdir(prefix = "preview")
    public StepState taskPreviewBlock(Deployment deployment, String blockId, int stepNr) {
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            try {
                PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, workDir, new TaskPreviewBlockBuilder());
                Block topBlock = (Block) preview.getPreview().getBlock();
                // The first path segment names the top block, so tail() leaves the path relative
                // to it. An unknown path yields null, which fails the StepBlock test below and
                // ends in the composite-block error.
                BlockState child = topBlock.getBlock(BlockPath.apply(blockId).tail()).getOrElse(null);
                if (!(child instanceof StepBlock)) {
                    throw new DeployitException("Block [%s] is a composite block so it has no steps", blockId);
                }
                List<StepState> steps = ((StepBlock) child).getSteps();
                checkArgument(stepNr > 0 && stepNr <= steps.size(), "Not a valid step number [%s]", stepNr);
                StepState stepState = steps.get(stepNr - 1);
                // Only callers holding TASK_PREVIEWSTEP get the step wrapped in a
                // PreviewStepAdapter; everyone else gets the plain step state.
                if (!hasPermission(TASK_PREVIEWSTEP)) {
                    return stepState;
                }

                return new PreviewStepAdapter((TaskStep) stepState);
            } catch (Exception e) {
                throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
            }
        });
    }

    /**
     * The callable runs only when no preview is cached under the id, and Guava loads each key at
     * most once at a time. Checked failures in the loader arrive as ExecutionException. The loader
     * rejects a deployed application with validation errors, strips invalid deployeds from the
     * deployment, and builds the task in preview mode, so no referential-integrity check is made.
     */
    private <T extends AbstractDto> PreviewWithWorkdir<T> getTaskPreview(Deployment deployment, WorkDir workDir, PreviewBuilder<T> builder) throws ExecutionException {
        String id = deployment.getId();
        checkArgument(id != null, "Old-style client detected, deployment does not have an 'id' set. Please upgrade your client.");


        Callable<PreviewWithWorkdir<T>> preview = () -> {
            logger.info("Generating {} for deployment [{}]", builder, deployment.getId());
            ConfigurationItem configurationItem = validateDeployedApplication(deployment.getDeployedApplication());
            if (!configurationItem.get$validationMessages().isEmpty()) {
                throw new InvalidDeploymentException("The DeployedApplication contained validation errors, not generating a steps view.");
            }

            filterDeployedsWithValidationErrors(deployment);

            TaskSpecification taskSpecification = createDeploymentTask(deployment, true);

            logger.info("Done generating {} for deployment [{}]", builder, deployment.getId());
            return builder.build(deployment.getId(), workDir, taskSpecification);
        };
        // After this call the returned preview's workdir belongs to the cache entry and is deleted
        // by PreviewCleaner when the entry is evicted or invalidated.
        PreviewWithWorkdir<T> possiblyCached = (PreviewWithWorkdir<T>) previewCache.get(id, preview);
        if (!possiblyCached.workDir.getPath().equals(workDir.getPath())) {
            // A preview with a different workdir was already stored, so this workdir is not needed.
            workDir.delete();
        }

        return possiblyCached;
    }

    /**
     * Iterates over a copy so that removing items from the live list does not disturb the loop.
     * Only the top-level deployment's deployeds are filtered; those of required deployments are
     * left as they are.
     */
    private void filterDeployedsWithValidationErrors(Deployment deployment) {
        for (ConfigurationItem configurationItem : newArrayList(deployment.getDeployeds())) {
            if (validator.validate(configurationItem).size() > 0) {
                logger.debug("ConfigurationItem [{} ({})] contained validation errors, not taking it into account for steps view.",
                        configurationItem.getId(), configurationItem.getType());
                deployment.getDeployeds().remove(configurationItem);
            }
        }
    }

    @Override
    @Workdir(prefix = "task")
    public String createTask(Deployment deployment) {
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            if (!validateDeploymentWithValidator(deployment)) {
                throw new InvalidDeploymentException("The deployment has validation errors.");
            }
            invalidatePreview(deployment);
            logger.trace("Creating task for {}", deployment);

            warnAboutUsingDeprecatedCI(deployment);
            TaskSpecification deploymentTask = createDeploymentTask(deployment, false);
            String taskId = engine.register(deploymentTask);
            logger.debug("Registered {} task {} for Deployed Application {}", deployment.getDeploymentType(), taskId, deployment.getDeployedApplication().getId());
            EventBusHolder.publish(new TaskCreatedEvent(taskId, deployment.getDeploymentType().toString(), deployment.getDeployedApplication().getId()));

            return taskId;
        });
    }

    private void warnAboutUsingDeprecatedCI(Deployment deployment) {
        DeployedApplication da = (DeployedApplication) deployment.getDeployedApplication();
        // The warning is logged only when the version's type equals the CompositePackage type; the
        // deployment still proceeds.
        if (Type.valueOf(CompositePackage.class).equals(da.getVersion().getType())) {
            deprecated("Deprecation warning: You are deploying a udm.CompositePackage [{}]. Please use application dependencies instead. Refer to the upgrade manual for more information.", da.getVersion().getId());
        }
    }

    /**
     * Permissions are checked for the deployment and all its grouped required deployments before
     * deployed ids are checked for duplicates.
     */
    private void checkDeploymentInput(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());
        checkDeployedDuplicates(deployment);
    }

    @Override
    public String rollback(@PathParam("taskid") String taskid) {
        Task task = engine.retrieve(taskid);
        TaskSpecification rollback = rollbackService.rollback(task);

        return engine.register(rollback);
    }

    @Override
    public Map<String, String> effectiveDictionary(String environment, String application, String container) {
        checkNotNull(environment, "environment");

        Environment readEnv = castAndCheck(repositoryService.read(environment), Environment.class);
        List<Dictionary> dictionaries = readEnv.getDictionaries();
        Dictionaries dicts = Dictionaries.of(dictionaries);
        if (application != null) {
            Application appCi = castAndCheck(repositoryService.read(application), Application.class);
            dicts = dicts.filterBy(appCi);
        }
        if (container != null) {
            Container containerCi = castAndCheck(repositoryService.read(container), Container.class);
            dicts = dicts.filterBy(containerCi);
        }

        Dictionary consolidated = dicts.consolidate();
        return Maps.newHashMap(Maps.transformValues(((MapStringStringView) consolidated.getEntries()).getWrapped(), StringValue::toPublicFacingValue));
    }

    /**
     * Deployeds of required deployments come first and the top-level ones follow; the first id
     * seen twice aborts. Example: required deployeds A and B plus a top-level B throws on the
     * top-level B.
     */
    private void checkDeployedDuplicates(Deployment deployment) {
        final Iterable<ConfigurationItem> deployeds = FluentIterable.from(deployment.getRequiredDeployments())
                .transformAndConcat(Deployment::getDeployeds)
                .append(deployment.getDeployeds());

        Set<String> processed = new HashSet<>();
        for (ConfigurationItem deployed : deployeds) {
            if (!processed.contains(deployed.getId())) {
                processed.add(deployed.getId());
            } else {
                throw new InvalidDeploymentException("You are trying to deploy multiple items with the same id: " + deployed.getId() + " on the same container.");
            }
        }
    }

    /**
     * INITIAL and UPDATE share one path; previewMode is passed through to skip the integrity
     * checks and workdir handover that a real task needs.
     */
    private TaskSpecification createDeploymentTask(Deployment deployment, boolean previewMode) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
            case UPDATE:
                return createTask(deployment, previewMode);
            case UNDEPLOYMENT:
                return createUndeploymentTask(deployment, previewMode);
        }
        throw new IllegalArgumentException("Unknown deployment type: " + deployment.getDeploymentType());
    }

    /**
     * Existing deployed applications are read into a separate "previous" workdir. On a
     * RuntimeException both that workdir and the one held by WorkdirHolder are deleted before
     * rethrowing. In preview mode the previous workdir is always deleted in finally; for a real
     * task it is handed to getTaskFullSpecification together with the held workdir.
     */
    private TaskSpecification createTask(Deployment deployment, boolean previewMode) {
        WorkDir workDirForExistingDeployment = workDirFactory.newWorkDir("previous");
        logger.trace("Got workdir [{}] for reading existing deployment", workDirForExistingDeployment);
        try {
            MultiDeltaSpecification deltaSpecification = createDeltaSpecification(
                    deployment,
                    readExistingDeployedApplication(deployment, workDirForExistingDeployment));
            if (!previewMode) {
                repositoryService.checkReferentialIntegrity(determineChanges(deltaSpecification));
            }
            return deploymentService.getTaskFullSpecification(deltaSpecification, WorkdirHolder.get(), workDirForExistingDeployment);
        } catch (RuntimeException e) {
            workDirForExistingDeployment.delete();
            WorkdirHolder.get().delete();
            throw e;
        } finally {
            if (previewMode) {
                workDirForExistingDeployment.delete();
            }
        }
    }

    /**
     * Only INITIAL and UPDATE are handled here; createDeploymentTask sends UNDEPLOYMENT elsewhere,
     * so the throw is reached only for other types.
     */
    private MultiDeltaSpecification createDeltaSpecification(Deployment deployment, Map<String, DeployedApplication> existingDeployedApplications) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
                return deploymentService.prepareInitialSpecification(deployment, existingDeployedApplications);
            case UPDATE:
                return deploymentService.prepareUpgradeSpecification(deployment, existingDeployedApplications);
        }
        throw new IllegalArgumentException("Deployment " + deployment.getId() + " has invalid type " + deployment.getDeploymentType());
    }

    /**
     * Only the deployment itself and those of its required deployments that are of type UPDATE are
     * read, each loaded into the temporary workdir and keyed by id. A purely initial deployment
     * yields an empty map, and a repeated id makes uniqueIndex throw.
     */
    private Map<String, DeployedApplication> readExistingDeployedApplication(Deployment deployment, WorkDir temporaryWorkDir) {
        return uniqueIndex(
                transform(
                        filter(
                                concat(singleton(deployment), deployment.getRequiredDeployments()),
                                item -> item.isOfType(Deployment.DeploymentType.UPDATE)),
                        item -> (DeployedApplication) repositoryService.read(item.getDeployedApplication().getId(), temporaryWorkDir)),
                ConfigurationItem::getId);
    }

    /**
     * UNDEPLOY is checked again at task time. Dependency groups are computed here only when the
     * application asks to undeploy its dependencies and no groups were supplied, and even then
     * only if the server resolves dependencies. For a real task the integrity check runs on the
     * changes of a freshly prepared specification.
     */
    private TaskSpecification createUndeploymentTask(Deployment deployment, boolean previewMode) {
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        checkPermission(UNDEPLOY, deployedApplication.getEnvironment().getId());
        if (deployedApplication.isUndeployDependencies() && deployment.getGroupedRequiredDeployments().isEmpty()) {
            applyUnDeploymentGroups(deployedApplication, deployment);
        }
        MultiDeltaSpecification deltaSpecification = deploymentService.prepareUndeploymentWithDependencies(deployment);
        if (!previewMode) {
            repositoryService.checkReferentialIntegrity(determineChanges(deploymentService.prepareUndeploymentWithDependencies(deployment)));
        }
        return deploymentService.getTaskFullSpecification(deltaSpecification, WorkdirHolder.get());
    }

    /**
     * Every item must be a Deployed or an EmbeddedDeployed, otherwise the call fails; only the
     * Deployed items are returned, as a set. Example: a list holding Deployed d1 and
     * EmbeddedDeployed e1 returns {d1}.
     */
    private static Set<Deployed> getDeployeds(Deployment deployment) {
        Collection<ConfigurationItem> cis = deployment.getDeployeds();

        FluentIterable<ConfigurationItem> from = FluentIterable.from(cis);
        checkArgument(
                from.allMatch(or(instanceOf(Deployed.class), instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");
        return newHashSet(from.filter(Deployed.class));
    }

    /**
     * The deployed application's messages are attached to it, and the instance is stored back. All
     * deployeds, including those of required deployments, are validated together, and a
     * ValidationsFailedException marks them invalid. The unique-name checks follow with &&, so
     * once a check has failed, the remaining deployments are not checked for duplicate names.
     */
    private boolean validateDeploymentWithValidator(Deployment deployment) {
        ConfigurationItem deployedApplication = validateDeployedApplication(deployment.getDeployedApplication());
        deployment.setDeployedApplication(deployedApplication);
        boolean deployedApplicationValid = deployedApplication.get$validationMessages().isEmpty();

        boolean deployedsValid = true;
        try {
            List<ConfigurationItem> cis = newArrayList(deployment.getDeployeds());
            for (Deployment d : deployment.getRequiredDeployments()) {
                cis.addAll(d.getDeployeds());
            }
            validator.validateCis(cis);
        } catch (Validator.ValidationsFailedException ignored) {
            deployedsValid = false;
        }

        deployedsValid = deployedsValid && updateWithValidatedDeployeds(deployment);

        for (Deployment depl : deployment.getRequiredDeployments()) {
            deployedsValid = deployedsValid && updateWithValidatedDeployeds(depl);
        }

        return deployedsValid && deployedApplicationValid;
    }

    /**
     * Replaces the deployment's deployed list with a new list holding the same items in the same
     * order; duplicates now carry a validation message.
     */
    private boolean updateWithValidatedDeployeds(Deployment deployment) {
        List<ConfigurationItem> validatedDeployeds = Lists.newArrayList();
        boolean deployedsValid = validateDeployeds(deployment.getDeployeds(), validatedDeployeds);
        deployment.setDeployeds(validatedDeployeds);

        return deployedsValid;
    }

    /**
     * The first item with a given id passes, and each later item with that id gets a "name"
     * message and makes the result false. Every item is still copied to validated, so the list
     * keeps its length. Example: ids [a, b, a] give [a, b, a] with a message on the third item,
     * and false is returned.
     */
    private boolean validateDeployeds(List<ConfigurationItem> deployeds, List<ConfigurationItem> validated) {
        boolean deployedsValid = true;
        Set<String> ids = Sets.newHashSet();

        for (ConfigurationItem configurationItem : deployeds) {
            if (!ids.add(configurationItem.getId())) {
                ValidationMessage msg = new ValidationMessage(configurationItem.getId(), "name",
                        String.format("The deployed [%s] must have a unique name within the container [%s]", configurationItem, ((EmbeddedDeployedContainer) configurationItem).getContainer()));
                configurationItem.get$validationMessages().add(msg);
                validated.add(configurationItem);
                deployedsValid = false;
            } else {
                validated.add(configurationItem);
            }
        }
        return deployedsValid;
    }

    /**
     * Messages about the "deployeds" property are dropped; all others are appended to the item's
     * own validation messages. The same instance is returned, so callers can test its message
     * list.
     */
    private ConfigurationItem validateDeployedApplication(ConfigurationItem deployedApplicationEntity) {
        List<ValidationMessage> messages = validator.validate(deployedApplicationEntity, Collections.EMPTY_LIST);

        Iterable<ValidationMessage> filteredMessages = Iterables.filter(messages, message ->
                        !"deployeds".equals(message.getPropertyName())
        );
        if (Iterables.size(filteredMessages) > 0) {
            deployedApplicationEntity.get$validationMessages().addAll(newArrayList(filteredMessages));
        }

        return deployedApplicationEntity;
    }

    /**
     * Wraps the task's top block in a TaskPreviewBlock tagged with the deployment id and pairs it
     * with the workdir used to build it; toString supplies the name used in the preview log lines.
     */
    private static final class TaskPreviewBlockBuilder implements PreviewBuilder<TaskPreviewBlock> {

        @Override
        public PreviewWithWorkdir<TaskPreviewBlock> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification) {
            TaskPreviewBlock preview = new TaskPreviewBlock(deploymentId, taskSpecification.getBlock());
            return new PreviewWithWorkdir<>(preview, workDir);
        }

        @Override
        public String toString() {
            return "task preview block";
        }
    }

    /**
     * Turns a built TaskSpecification into the DTO that is cached, together with the workdir it
     * depends on.
     */
    private interface PreviewBuilder<T extends AbstractDto> {
        PreviewWithWorkdir<T> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification);
    }

    /**
     * Runs on every removal from the cache: explicit invalidation, expiry, replacement and
     * invalidateAll. The workdir of the removed preview is deleted; a null value is skipped.
     */
    private static class PreviewCleaner implements RemovalListener<String, PreviewWithWorkdir<?>> {

        @Override
        public void onRemoval(RemovalNotification<String, PreviewWithWorkdir<?>> notification) {
            if (notification.getValue() != null) {
                logger.info("Cleaning up Preview [{}] with workDir [{}]", notification.getKey(), notification.getValue().workDir);
                notification.getValue().cleanUp();
            }
        }
    }

    /**
     * Pairs a preview DTO with the workdir it owns. The workdir is deleted when the cache drops
     * the entry through cleanUp, and again from finalize when the object is garbage collected.
     */
    private static class PreviewWithWorkdir<T extends AbstractDto> {
        private T preview;

        private WorkDir workDir;

        private PreviewWithWorkdir(T preview, WorkDir workDir) {
            this.preview = preview;
            this.workDir = workDir;

        }


        void cleanUp() {
            workDir.delete();
        }

        public T getPreview() {
            return preview;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            workDir.delete();
        }
    }
}
