/*
 * Fetches and converts the custom field templates for product cards and product pages, then saves
 * both in one call.
 */
package com.torlanix.welcomepage

import android.util.Log
import com.torlanix.data.model.productcard.TemplateType

internal class CustomFieldTemplateTask(private val viewModel: WelcomePageViewModel) {
    suspend operator fun invoke() {
        // Each fetch fails on its own: an exception is logged and that side becomes null, so the
        // other result is still saved.
        val productCardTemplates = try {
            WelcomePageViewModel.toCustomFieldTemplates(
                viewModel.repo.fetchTemplate(TemplateType.SalePageCard)
            )
        } catch (e: Exception) {
            Log.e("WelcomePage", "Failed to fetch productCard CustomFieldTemplate", e)
            null
        }
        val productPageTemplates = try {
            WelcomePageViewModel.toCustomFieldTemplates(
                viewModel.repo.fetchTemplate(TemplateType.SalePageDetail)
            )
        } catch (e: Exception) {
            Log.e("WelcomePage", "Failed to fetch productPage CustomFieldTemplate", e)
            null
        }
        viewModel.repo.saveCustomFieldTemplates(productCardTemplates, productPageTemplates)
    }
}
